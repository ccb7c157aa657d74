/*
 * Confirmation shown over EditProfileActivity before a new authorization. On continue it closes
 * the dialog through the activity, then calls confirmChangeProfile. The cast in onContinue
 * requires that activity as host.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import ru.zenrenix.tmtaxicaller.R;

public class ConfirmChangeProfileDialog extends ConfirmationDialog {
    public ConfirmChangeProfileDialog() {
        mMessageResource = R.string.confirmNewAuthorizationMessage;
    }

    @Override
    protected void onContinue() {
        EditProfileActivity activity = (EditProfileActivity) getActivity();
        activity.dismissDialog();
        activity.confirmChangeProfile();
    }

    @Override
    protected void onCancel() {
        super.onCancel();
    }

    @Override
    protected int getMessageResource() {
        return R.string.confirmNewAuthorizationMessage;
    }
}
