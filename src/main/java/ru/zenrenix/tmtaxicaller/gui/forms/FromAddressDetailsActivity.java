/*
 * Shows three text fields prefilled from the starting intent's ENTRANCE_PARAM, APARTMENT_PARAM and
 * COMMENT_PARAM extras and, on Done, writes their text back under the same keys. Where the values
 * go depends on NEED_RETURN_RESULT, and the activity finishes in both cases.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;

/**
 * Entrance, apartment and comment of the From address. It either returns them to the caller or,
 * when started from outside a new order, opens the new order with them.
 */
public class FromAddressDetailsActivity extends TaxiCallerActivity {
    private EditText mEntranceEdit;
    private EditText mApartmentEdit;
    private EditText mCommentEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isFinishing()) {
            setContentView(R.layout.activity_from_address_details);

            mEntranceEdit = (EditText) findViewById(R.id.entranceEdit);
            mApartmentEdit = (EditText) findViewById(R.id.apartmentEdit);
            mCommentEdit = (EditText) findViewById(R.id.commentEdit);

            Intent intent = getIntent();
            // A missing extra gives null, which TextView shows as empty text.
            mEntranceEdit.setText(intent.getStringExtra(ActivityUtils.ENTRANCE_PARAM));
            mApartmentEdit.setText(intent.getStringExtra(ActivityUtils.APARTMENT_PARAM));
            mCommentEdit.setText(intent.getStringExtra(ActivityUtils.COMMENT_PARAM));

            findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    done();
                }
            });
        }
    }

    private void done() {
        // Defaults to true, so a caller that sets nothing gets a result back.
        boolean needReturnResult = getIntent().getBooleanExtra(ActivityUtils.NEED_RETURN_RESULT, true);
        // When opening the new order, every extra of this activity's own intent is copied over
        // first, so source, suggest and address-type extras still reach NewOrderInfoActivity; the
        // three field values then replace any old ones under the same keys.
        Intent data = needReturnResult ? new Intent() : new Intent(this, NewOrderInfoActivity.class).putExtras(getIntent());
        data.putExtra(ActivityUtils.ENTRANCE_PARAM, mEntranceEdit.getText().toString());
        data.putExtra(ActivityUtils.APARTMENT_PARAM, mApartmentEdit.getText().toString());
        data.putExtra(ActivityUtils.COMMENT_PARAM, mCommentEdit.getText().toString());

        if (needReturnResult) {
            setResult(RESULT_OK, data);
        } else {
            startActivity(data);
        }
        finish();
    }

    @Override
    public boolean isSupportingActivity() {
        return true;
    }

    @Override
    protected int getTitleId() {
        return R.string.title_activity_from_address_details;
    }
}
