/*
 * Screen where the user enters the code that confirms an authorization. handleCommit rejects a
 * blank code, otherwise finishAuthorization sends it through ApiWrapper.finishAuth. On success
 * afterSuccessAuth gets the DO_LOGIN flag read in onCreate. requestNewCode asks for another code
 * and clears the field when that succeeds. Back, unless the navigation drawer is open, asks the
 * user to confirm before leaving.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.gui.misc.ClearableAutoCompleteTextView;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;

public class ConfirmAuthActivity extends TaxiCallerActivity {
    private ClearableAutoCompleteTextView mCodeEdit;
    private boolean isLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isFinishing()) {
            // Runs before the layout and before any API call on this screen.
            ServiceListProvider.initializeTaxiServiceIfNeeded(getApplicationContext());
            setContentView(R.layout.activity_confirm_auth);
            // DO_LOGIN selects the post-auth path passed to afterSuccessAuth; defaults to false.
            isLogin =  getIntent().getBooleanExtra(ActivityUtils.DO_LOGIN, false);
            setupControls();
        }
    }

    private void setupControls() {
        mCodeEdit = (ClearableAutoCompleteTextView) findViewById(R.id.codeEdit);
    }

    //region Работа с меню
    @Override
    protected int getIgnoredMenuItemId() {
        // The profile menu entry, given by its string id, for the base class's menu handling.
        return R.string.menuEditProfile;
    }

    @Override
    protected boolean isNavigationDrawerEnabled() {
        // The navigation drawer is turned off on this screen.
        return false;
    }
    //endregion

    public void finishAuthorization() {
        ApiWrapper.finishAuth(this, mCodeEdit.getText().toString(), new ApiWrapper.FinishAuthListener() {
            @Override
            public void onBeforeUpdateToken() {
            }

            @Override
            public void onSuccess() {
                afterSuccessAuth(isLogin);
            }

            @Override
            public boolean onError(int errorType) {
                // Only an invalid code gets its own dialog; false leaves other errors (an old code,
                // no connection) to finishAuth's message.
                switch (errorType) {
                    case ApiConst.INVALID_AUTH_CODE:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The dialog is shown through runOnUiThread because the error
                                // callback may come on another thread.
                                showDialog(new InvalidCodeDialog(ConfirmAuthActivity.this));
                            }
                        });
                        return true;
                }
                return false;
            }
        });
    }

    private void handleBackButton() {
        SimpleConfirmationDialog.DefaultOnConfirmDialogWithCancel mOnConfirmDialog = new SimpleConfirmationDialog.DefaultOnConfirmDialogWithCancel() {
            @Override
            public void onConfirm(DialogFragment dialog) {
                // The confirmation dialog is closed before the activity finishes.
                dismissDialog();
                finish();
            }
        };

        // The message warns that profile data will be lost when leaving.
        SimpleConfirmationDialog.show(this, mOnConfirmDialog, R.string.confirmLossProfileData);
    }

    public void handleCommit(View view) {
        // trim makes a code of only spaces count as missing.
        if (mCodeEdit.getEditableText().toString().trim().length() > 0) {
            finishAuthorization();
        } else {
            showDialog(new WarningDialog(R.string.codeIsNotPresent, this));
        }
    }

    @Override
    public void onBackPressed() {
        if (isNavigationDrawerOpened()) {
            // With the drawer open, Back goes to the base class and does not ask to leave.
            super.onBackPressed();
        } else {
            handleBackButton();
        }
    }

    @Override
    protected int getTitleId() {
        return R.string.title_activity_confirm_authentication;
    }

    public void requestNewCode() {
        ApiWrapper.startAuth(this, new ApiWrapper.StartAuthListener() {
            @Override
            public void onTooOftenSmsQuery() {

            }

            @Override
            public boolean onSuccess() {
                // Clears the old code so that the user types the new one into an empty field.
                ViewUtils.setViewText(ConfirmAuthActivity.this, mCodeEdit, "");
                MessageProvider.showMessage(ConfirmAuthActivity.this, R.string.codeRequestedSuccessfully);
                return true;
            }
        });
    }
}
