/*
 * Parses the JSON string in the extra "data" and fills the name, email, site, description and
 * phone views from its fields. A JSONException from a missing field is printed and ends the
 * filling at that point, so the views after it, the phone included, keep what the layout gave
 * them.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;

/**
 * Details of a taxi service's office, from the JSON that ListActivity passes in extra "data";
 * tapping the phone opens the dialer.
 */
public class OfficeInfoActivity extends TaxiCallerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isFinishing()) {
            setContentView(R.layout.activity_office_info);
            try {
                JSONObject data = new JSONObject(getIntent().getStringExtra("data"));
                ((TextView) findViewById(R.id.officeName)).setText(data.getString(ApiConst.NAME_FIELD));
                ((TextView) findViewById(R.id.officeEmail)).setText(data.getString(ApiConst.EMAIL_FIELD));
                ((TextView) findViewById(R.id.officeSite)).setText(data.getString(ApiConst.SITE_FIELD));
                ((TextView) findViewById(R.id.officeDescription)).setText(data.getString(ApiConst.DESCRIPTION_FIELD));

                // Captured as final for the click listener, which passes it to ActivityUtils.call.
                final String phone = data.getString(ApiConst.PHONE_FIELD);
                TextView phoneView = (TextView) findViewById(R.id.officePhone);
                phoneView.setText(phone);
                phoneView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityUtils.call(OfficeInfoActivity.this, phone);
                    }
                });
            } catch (JSONException e) {
                // Views filled before the failure keep their text, and the screen still opens.
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isSupportingActivity() {
        return true;
    }

    @Override
    protected int getTitleId() {
        return R.string.title_activity_office_info;
    }
}
