package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

/**
 * The client's name and phone. A changed phone is confirmed by an SMS code; while signed in the
 * user is asked first, since the new phone needs a new sign-in.
 */
public class EditProfileActivity extends TaxiCallerActivity {
    private EditText mNameEdit;
    private EditText mPhoneEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // super.onCreate may already have finished this screen. In that case no layout is set and
        // the fields stay null.
        if (!isFinishing()) {
            setContentView(R.layout.activity_edit_profile);

            SettingsProvider settingsProvider = new SettingsProvider(this);
            mNameEdit = (EditText) findViewById(R.id.nameEdit);
            mNameEdit.setText(settingsProvider.getName());
            mPhoneEdit = (EditText) findViewById(R.id.phoneEdit);
            mPhoneEdit.setText(settingsProvider.getPhone());

            findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveProfile();
                }
            });
        }
    }

    private void saveProfile() {
        SettingsProvider settingsProvider = new SettingsProvider(this);
        // The name is kept at once, whatever happens to the phone below.
        settingsProvider.setName(mNameEdit.getText().toString());

        // No phone kept yet counts as an empty one.
        String oldPhone = settingsProvider.getPhone();
        // When the phone is unchanged, only the name is saved: no SMS is asked for and the screen
        // stays open.
        if (!mPhoneEdit.getText().toString().equals(oldPhone != null ? oldPhone : "")) {
            if (!StringUtils.isEmpty(settingsProvider.getAuthToken())) {
                // While signed in, the change waits for the dialog. Without a token the code is
                // asked for at once.
                showDialog(new ConfirmChangeProfileDialog());
            } else {
                confirmChangeProfile();
            }
        }
    }

    /**
     * Keeps the new phone and asks for an SMS code for it; the code is entered in
     * ConfirmAuthActivity, which then signs in.
     */
    public void confirmChangeProfile() {
        final SettingsProvider settingsProvider = new SettingsProvider(this);
        // Read before it is overwritten, so onTooOftenSmsQuery can put it back.
        final String oldPhone = settingsProvider.getPhone();
        // Stored before the request. Only onTooOftenSmsQuery restores oldPhone.
        settingsProvider.setPhone(mPhoneEdit.getText().toString());
        ApiWrapper.startAuth(this, new ApiWrapper.StartAuthListener() {
            @Override
            public void onTooOftenSmsQuery() {
                // No code was asked for: the old phone stays, so saving the new one later asks again.
                settingsProvider.setPhone(oldPhone);
                MessageProvider.showMessage(EditProfileActivity.this, R.string.requestSmsTooEarlyMessage);
            }

            @Override
            public boolean onSuccess() {
                Intent intent = new Intent(EditProfileActivity.this, ConfirmAuthActivity.class);
                // Tells ConfirmAuthActivity to sign in once the code is entered.
                intent.putExtra(ActivityUtils.DO_LOGIN, true);
                startActivity(intent);
                return true;
            }
        });
    }

    @Override
    protected int getIgnoredMenuItemId() {
        return R.string.menuEditProfile;
    }

    @Override
    protected int getTitleId() {
        return R.string.title_activity_edit_profile;
    }
}
