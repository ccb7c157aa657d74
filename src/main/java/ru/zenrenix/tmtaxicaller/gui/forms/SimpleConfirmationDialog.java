/*
 * Turns the continue and cancel answers of a ConfirmationDialog into calls on a listener object.
 * The listener gets the dialog itself, so it decides whether and when to dismiss it.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.DialogFragment;

/**
 * Confirmation with a given message whose answers go to a DefaultOnConfirmDialogWithCancel.
 */
public class SimpleConfirmationDialog extends ConfirmationDialog {
    private final DefaultOnConfirmDialogWithCancel mListener;

    /**
     * Private, so instances come only through show, which passes them to the activity's
     * showDialog. mMessageResource belongs to ConfirmationDialog and is set here, before show is
     * called.
     */
    private SimpleConfirmationDialog(DefaultOnConfirmDialogWithCancel listener, int messageId) {
        mListener = listener;
        mMessageResource = messageId;
    }

    public static void show(TaxiCallerActivity activity, DefaultOnConfirmDialogWithCancel listener, int messageId) {
        activity.showDialog(new SimpleConfirmationDialog(listener, messageId));
    }

    @Override
    protected void onContinue() {
        mListener.onConfirm(this);
    }

    @Override
    protected void onCancel() {
        mListener.onCancel(this);
    }

    /**
     * Cancelling only closes the dialog unless overridden.
     */
    public abstract static class DefaultOnConfirmDialogWithCancel {
        public abstract void onConfirm(DialogFragment dialog);

        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
        }
    }
}
