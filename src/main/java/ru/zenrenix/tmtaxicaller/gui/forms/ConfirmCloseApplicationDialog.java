/*
 * Confirmation that exits the app, with a message chosen by the caller. On continue, if
 * OrderInfoService is running, it saves the exit setting and stops the service; otherwise it
 * finishes all activities directly.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Intent;

import ru.zenrenix.tmtaxicaller.OrderInfoService;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

public class ConfirmCloseApplicationDialog extends ConfirmationDialog {
    //region Fields
    TaxiCallerActivity mActivity;
    int mMessageResourceId;
    //endregion

    public ConfirmCloseApplicationDialog(TaxiCallerActivity activity, int messageResourceId) {
        mActivity = activity;
        mMessageResourceId = messageResourceId;
    }

    @Override
    protected void onContinue() {
        if (mActivity.isServiceRunning(OrderInfoService.class)) {
            final Intent closeServiceIntent = new Intent(mActivity, OrderInfoService.class);
            SettingsProvider provider = new SettingsProvider(mActivity);
            // The exit setting is saved before the service is stopped; this branch does not finish
            // the activities itself.
            provider.setExitSetting(true);
            mActivity.stopService(closeServiceIntent);
        } else {
            mActivity.finishAllActivities();
        }
    }

    @Override
    protected int getMessageResource() {
        return mMessageResourceId;
    }
}
