/*
 * Shows an alert with a fixed title and a message from a resource id. Its OK goes through the
 * host's dismissDialog, which closes the dialog the host kept and forgets it.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A message with a single OK button, which closes it through the hosting screen.
 */
public class WarningDialog extends DialogFragment {
    private final int mMessageId;
    /**
     * Host screen: the builder's context, and the owner whose dismissDialog closes whatever dialog
     * it last kept with showDialog.
     */
    private final TaxiCallerActivity mActivity;

    public WarningDialog(int messageId, TaxiCallerActivity activity) {
        mMessageId = messageId;
        mActivity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(mActivity)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(mMessageId)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.dismissDialog();
                    }
                })
                .create();
    }
}
