/*
 * Builds a two-button AlertDialog from resource ids supplied by overridable getters, and routes
 * the button taps to onContinue and onCancel.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import ru.zenrenix.tmtaxicaller.R;

/**
 * Yes/no question: the positive button calls onContinue, the negative one onCancel. Subclasses
 * set mMessageResource or override the getters.
 */
public abstract class ConfirmationDialog extends DialogFragment {
    /**
     * A string resource id. It stays 0 unless a subclass sets it or overrides getMessageResource.
     */
    protected int mMessageResource;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The getters are read once, when the dialog is created, so a later change to
        // mMessageResource shows only in a newly created dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getTitleMessageResource())
                .setMessage(getMessageResource())
                .setPositiveButton(getPositiveButtonResource(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onContinue();
                    }
                })
                .setNegativeButton(getNegativeButtonResource(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCancel();
                    }
                })
                .create();
    }

    protected abstract void onContinue();

    /**
     * By default a negative answer only closes the dialog; subclasses override this to react to
     * it.
     */
    protected void onCancel() {
        dismiss();
    }

    protected int getMessageResource() {
        return mMessageResource;
    }

    /**
     * The buttons default to yes and no, and the title defaults to the confirmation title.
     */
    protected int getPositiveButtonResource() {
        return R.string.yesButton;
    }

    protected int getNegativeButtonResource() {
        return R.string.noButton;
    }

    protected int getTitleMessageResource() {
        return R.string.confirmationTitle;
    }
}
