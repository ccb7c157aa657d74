/*
 * Lets the user split an order's price (the tax) between bonus and cash, with a slider and a text
 * field for each part. readData takes the tax, the current split and the bonus limit from the
 * launching intent. Each user change sets both current values so that bonus plus cash equals the
 * tax, then sets the other controls. The mNeed* flags keep those updates made by the code from
 * being handled as user input. The accept button returns both values with RESULT_OK only when the
 * text fields agree with them.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonRectangle;
import com.gc.materialdesign.views.Slider;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.misc.CustomTextWatcher;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public class ChangeBillActivity extends TaxiCallerActivity {
    private Slider mBonusSlider;
    private TextView mMaxBonusHint;
    private EditText mBonusEdit;

    private Slider mCashSlider;
    private TextView mMaxCashHint;
    private TextView mMinCashHint;
    private EditText mCashEdit;

    private ButtonRectangle mAcceptButton;

    private double mInitialBonus;
    private double mInitialCash;

    private double mCurrentBonus;
    private double mCurrentCash;

    /**
     * Most bonus allowed; readData caps it at the tax.
     */
    private double mMaxBonus;
    /**
     * Least cash to pay, the tax less the bonus limit: tax 300 and limit 120 give 180. A limit of
     * 500 is capped to 300, which gives 0.
     */
    private double mMinCash;

    private double mOrderTax;

    private ValueEditWatcher mBonusEditWatcher;
    private ValueEditWatcher mCashEditWatcher;

    /**
     * Each flag is true while its control's listener should act. The code sets it false before
     * updating that control; the listener then skips one call and sets the flag back to true.
     */
    private boolean mNeedBonusEditUpdate = true;
    private boolean mNeedCashEditUpdate = true;

    private boolean mNeedBonusSliderUpdate = true;
    private boolean mNeedCashSliderUpdate = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isFinishing()) {
            setContentView(R.layout.activity_change_bill);
            readData();
            setupControls();
        }
    }

    private void readData() {
        Intent intent = getIntent();
        // Missing extras read as 0, so an intent without them gives a tax of 0 and the range [0,
        // 0] for both parts.
        mOrderTax = intent.getDoubleExtra(ActivityUtils.ORDER_TAX_PARAM, 0.0);
        mInitialBonus = intent.getDoubleExtra(ActivityUtils.CURRENT_BONUS_PARAM, 0.0);
        mInitialCash = intent.getDoubleExtra(ActivityUtils.CURRENT_CASH_PARAM, 0.0);
        mMaxBonus = Math.min(intent.getDoubleExtra(ActivityUtils.MAX_BONUS_PARAM, 0.0), mOrderTax);

        mCurrentBonus = mInitialBonus;
        mCurrentCash = mInitialCash;

        mMinCash = mOrderTax - mMaxBonus;
    }

    private void setupControls() {
        // Each control is filled before its listener is attached, so the starting values do not
        // fire the listeners.
        setupBonus();
        setupCash();
        setupAcceptButton();
    }

    private void setupBonus() {
        mBonusSlider = (Slider) findViewById(R.id.bonusSlider);
        // The slider takes whole numbers, so the limit is truncated: 120.5 becomes a maximum of
        // 120.
        mBonusSlider.setMax((int) mMaxBonus);
        updateBonusSlider();
        mMaxBonusHint = (TextView) findViewById(R.id.bonusMaxHint);
        mMaxBonusHint.setText(String.format(Customization.getFloatFormat(), mMaxBonus));
        mBonusEdit = (EditText) findViewById(R.id.bonusValue);
        updateBonusEdit();
        mBonusSlider.setOnValueChangedListener(new Slider.OnValueChangedListener() {
            @Override
            public void onValueChanged(int value) {
                if (mNeedBonusSliderUpdate) {
                    // At the slider's end the exact limit is used, so a fractional limit such as
                    // 120.5 can still be reached; below the end, whole values are used.
                    if (value == mBonusSlider.getMax()) {
                        mCurrentBonus = mMaxBonus;
                    } else {
                        mCurrentBonus = value;
                    }
                    // Cash is always the rest of the tax, so the two parts keep adding up to it.
                    mCurrentCash = mOrderTax - mCurrentBonus;

                    mNeedCashSliderUpdate = false;
                    updateCashSlider();

                    mNeedBonusEditUpdate = false;
                    updateBonusEdit();

                    mNeedCashEditUpdate = false;
                    updateCashEdit();
                } else {
                    mNeedBonusSliderUpdate = true;
                }
            }
        });
        mBonusEdit.addTextChangedListener(getBonusEditWatcher());
    }

    @NonNull
    private ValueEditWatcher getBonusEditWatcher() {
        if (mBonusEditWatcher == null) {
            // Created once. The field accepts bonus only in [0, mMaxBonus].
            mBonusEditWatcher = new ValueEditWatcher(mBonusEdit, 0, mMaxBonus, new UpdateValueListener() {
                @Override
                public void onUpdate(double value) {
                    if (mNeedBonusEditUpdate) {
                        mCurrentBonus = value;
                        mCurrentCash = mOrderTax - mCurrentBonus;

                        mNeedBonusSliderUpdate = false;
                        updateBonusSlider();

                        mNeedCashSliderUpdate = false;
                        updateCashSlider();

                        mNeedCashEditUpdate = false;
                        updateCashEdit();
                    } else {
                        mNeedBonusEditUpdate = true;
                    }
                }
            });
        }
        return mBonusEditWatcher;
    }

    private void updateBonusSlider() {
        // The slider shows the bonus truncated to a whole number; the field shows the exact value.
        mBonusSlider.setValue((int) mCurrentBonus);
    }

    private void updateBonusEdit() {
        mBonusEdit.setText(String.format(Customization.getFloatFormat(), mCurrentBonus));
    }

    private void setupCash() {
        mCashSlider = (Slider) findViewById(R.id.cashSlider);
        // The cash slider runs from the truncated minimal cash to the truncated tax.
        mCashSlider.setMax((int) mOrderTax);
        mCashSlider.setMin((int) mMinCash);
        updateCashSlider();
        mMaxCashHint = (TextView) findViewById(R.id.cashMaxHint);
        mMaxCashHint.setText(String.format(Customization.getFloatFormat(), mOrderTax));
        mMinCashHint = (TextView) findViewById(R.id.cashMinHint);
        mMinCashHint.setText(String.format(Customization.getFloatFormat(), mMinCash));
        mCashEdit = (EditText) findViewById(R.id.cashValue);
        updateCashEdit();
        mCashSlider.setOnValueChangedListener(new Slider.OnValueChangedListener() {
            @Override
            public void onValueChanged(int value) {
                if (mNeedCashSliderUpdate) {
                    // Both ends of the slider map to the exact double bounds, so fractions cut off
                    // by the int slider can still be chosen.
                    if (value == mCashSlider.getMax()) {
                        mCurrentCash = mOrderTax;
                    } else if (value == mCashSlider.getMin()) {
                        mCurrentCash = mMinCash;
                    } else {
                        mCurrentCash = value;
                    }
                    // Bonus is set to the rest of the tax, keeping the sum.
                    mCurrentBonus = mOrderTax - mCurrentCash;

                    mNeedBonusSliderUpdate = false;
                    updateBonusSlider();

                    mNeedBonusEditUpdate = false;
                    updateBonusEdit();

                    mNeedCashEditUpdate = false;
                    updateCashEdit();
                } else {
                    mNeedCashSliderUpdate = true;
                }
            }
        });
        mCashEdit.addTextChangedListener(getCashEditWatcher());
    }

    @NonNull
    private ValueEditWatcher getCashEditWatcher() {
        if (mCashEditWatcher == null) {
            // The field accepts cash only in [mMinCash, mOrderTax].
            mCashEditWatcher = new ValueEditWatcher(mCashEdit, mMinCash, mOrderTax, new UpdateValueListener() {
                @Override
                public void onUpdate(double value) {
                    if (mNeedCashEditUpdate) {
                        mCurrentCash = value;
                        mCurrentBonus = mOrderTax - mCurrentCash;

                        mNeedBonusSliderUpdate = false;
                        updateBonusSlider();

                        mNeedCashSliderUpdate = false;
                        updateCashSlider();

                        mNeedBonusEditUpdate = false;
                        updateBonusEdit();
                    } else {
                        mNeedCashEditUpdate = true;
                    }
                }
            });
        }
        return mCashEditWatcher;
    }

    private void updateCashSlider() {
        mCashSlider.setValue((int) mCurrentCash);
    }

    private void updateCashEdit() {
        mCashEdit.setText(String.format(Customization.getFloatFormat(), mCurrentCash));
    }

    private void setupAcceptButton() {
        mAcceptButton = (ButtonRectangle) findViewById(R.id.acceptButton);
        mAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are returned only when the two fields still show them. Otherwise the
                // screen stays open and shows a warning.
                if (checkValues()) {
                    Intent data = new Intent();
                    data.putExtra(ActivityUtils.CURRENT_BONUS_PARAM, mCurrentBonus);
                    data.putExtra(ActivityUtils.CURRENT_CASH_PARAM, mCurrentCash);
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    showDialog(new WarningDialog(R.string.invalidBonusAndCashBalanceMessage, ChangeBillActivity.this));
                }
            }
        });
    }

    /**
     * Valid only when both fields parse to the current values; text left outside the
     * accepted range is never applied, so it mismatches here. Empty or unparseable text counts as
     * 0.
     */
    private boolean checkValues() {
        double bonusValue = StringUtils.parseDouble(mBonusEdit.getEditableText().toString(), 0);
        double cashValue = StringUtils.parseDouble(mCashEdit.getEditableText().toString(), 0);
        // The fields show the values in the float format, and a value worked out as the tax less
        // the other one carries a floating-point error, so the values are compared as shown.
        String format = Customization.getFloatFormat();
        return String.format(format, mCurrentBonus).equals(String.format(format, bonusValue))
                && String.format(format, mCurrentCash).equals(String.format(format, cashValue));
    }

    @Override
    protected int getTitleId() {
        return R.string.title_activity_change_bill;
    }

    private interface UpdateValueListener {
        void onUpdate(double value);
    }

    /**
     * After each edit it parses the field and passes the value on only when it lies in [mMin,
     * mMax]. Text outside that range stays in the field but is not applied.
     */
    private class ValueEditWatcher extends CustomTextWatcher implements TextWatcher {
        private final EditText mValueEdit;
        private final double mMin;
        private final double mMax;
        private final UpdateValueListener mListener;

        /**
         * Last accepted value. It is used when the text does not parse, so a cleared field repeats
         * it: with 50 accepted, clearing the field passes 50 again.
         */
        private double mPreviousValue = 0;

        public ValueEditWatcher(EditText valueEdit, double min, double max, UpdateValueListener listener) {
            mValueEdit = valueEdit;
            mMin = min;
            mMax = max;

            // Reads the field's text as it stands when the watcher is made; the fallback here is
            // 0.
            mPreviousValue = getValue();
            mListener = listener;
        }

        private double getValue() {
            return StringUtils.parseDouble(mValueEdit.getEditableText().toString(), mPreviousValue);
        }

        @Override
        public void afterTextChanged(Editable s) {
            double newValue = getValue();
            if (mMin <= newValue && newValue <= mMax) {
                mListener.onUpdate(newValue);
                mPreviousValue = newValue;
            }
        }
    }
}
