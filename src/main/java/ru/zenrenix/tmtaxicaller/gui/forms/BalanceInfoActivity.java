/*
 * Shows the customer's bonus and cashless balances on one screen, each with a value and a list of
 * hint lines. onCreate builds the layout, binds the views and hides both sections. It asks
 * BalanceProvider for the balance, and the listener hands the result to refreshInfo on the UI
 * thread. refreshInfo shows or hides each section from the data, fills its value and hints, and
 * sets the anchor view's right margin to the wider of the two measured values.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.BalanceProvider;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public class BalanceInfoActivity extends TaxiCallerActivity {
    private ListView mBonusBalanceItems;
    private ListView mCashlessBalanceItems;
    private View mAnchor;
    private TextView mBonusValue;
    private TextView mCashlessValue;
    private TextView mBonusAvailableTitle;
    private TextView mCashlessAvailableTitle;
    /**
     * Tolerance of half a hundredth used when a balance is compared with its start threshold, so
     * that a floating-point error right at the threshold does not add or drop a hint.
     */
    private final double EPSILON = 0.005;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the base onCreate has already started finishing the activity, no layout or request is
        // made.
        if (!isFinishing()) {
            setContentView(R.layout.activity_balance_info);

            // runOnUiThread runs the refresh at once when the callback is already on the UI
            // thread, and posts it otherwise, because views may only be changed from that thread.
            BalanceProvider.instance().getInfo(this, new ApiWrapper.BalanceInfoListener() {
                @Override
                public void onResult(final BalanceProvider.BalanceInfo balanceInfo) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshInfo(balanceInfo);
                        }
                    });
                }
            });

            mBonusBalanceItems = (ListView) findViewById(R.id.bonusBalanceItems);
            mCashlessBalanceItems = (ListView) findViewById(R.id.cashlessBalanceItems);
            mAnchor = findViewById(R.id.anchor);
            mBonusValue = (TextView) findViewById(R.id.bonusAvailableValue);
            mCashlessValue = (TextView) findViewById(R.id.cashlessAvailableValue);
            mBonusAvailableTitle = (TextView) findViewById(R.id.bonusAvailableTitle);
            mCashlessAvailableTitle = (TextView) findViewById(R.id.cashlessAvailableTitle);

            // Both sections stay hidden until refreshInfo decides from the received data.
            setBonusVisibility(false);
            setCashlessVisibility(false);
        }
    }

    private void refreshInfo(BalanceProvider.BalanceInfo balanceInfo) {
        List<String> bonusBalanceStrings = new ArrayList<>();
        BalanceProvider.BalanceInfo.Bonus bonus = balanceInfo.getBonus();

        // -1 means no value was measured; then the anchor keeps the margin it has.
        int maxMargin = -1;

        String bonusFormat = Customization.getFloatFormat();

        if (bonus.use()) {
            setBonusVisibility(true);

            mBonusValue.setText(bonus.getValueAsString());
            // measure(0, 0) passes UNSPECIFIED specs, so the measured width is the text's natural
            // width, known before the next layout pass.
            mBonusValue.measure(0, 0);
            if(mBonusValue.getMeasuredWidth() > maxMargin)
                maxMargin = mBonusValue.getMeasuredWidth();

            // Hint with how much bonus is still missing to start: value 30 and threshold 100 give
            // 70. A value of 99.996 is not below 100 - 0.005, so no hint with a near-zero amount
            // appears.
            if (bonus.useMinimalValueForStart() && bonus.getValue() < bonus.getMinimalValueForStart() - EPSILON) {
                bonusBalanceStrings.add(getString(R.string.bonusBalanceLeftFormat,
                        String.format(bonusFormat, bonus.getMinimalValueForStart() - bonus.getValue())));
            }
            // Shows the most bonus that can go to one order, when that limit is in use.
            if (bonus.useMaximumForOrder()) {
                bonusBalanceStrings.add(getString(R.string.bonusMaximumForOrderFormat,
                        String.format(bonusFormat, bonus.getMaximumForOrder())));
            }
        } else {
            setBonusVisibility(false);
        }

        BalanceProvider.BalanceInfo.Cashless cashless = balanceInfo.getCashless();

        String currencyFormat = Customization.getCurrencyFormat();
        List<String> cashlessBalanceStrings = new ArrayList<>();
        if (cashless.use()) {
            setCashlessVisibility(true);

            mCashlessValue.setText(String.format(currencyFormat, cashless.getValue()));
            mCashlessValue.measure(0, 0);
            if (mCashlessValue.getMeasuredWidth() > maxMargin)
                maxMargin = mCashlessValue.getMeasuredWidth();

            // Here EPSILON is added, so a value equal to the threshold still gets the hint:
            // threshold 500 and value 500 give 500 < 500.005 and a shown amount of 0. The else
            // branch runs only when that hint is not shown.
            if (cashless.useMinimalValueForStart() && cashless.getValue() < cashless.getMinimalValueForStart() + EPSILON) {
                cashlessBalanceStrings.add(getString(R.string.cashlessBalanceLeftFormat,
                        String.format(currencyFormat, cashless.getMinimalValueForStart() - cashless.getValue())));
            } else if (cashless.useMinimalValue()) {
                // Spendable amount above the minimal value: value 800 and minimal 200 show 600
                // available. Below the minimal value only the limit line below is added.
                if (cashless.getMinimalValue() <= cashless.getValue()) {
                    cashlessBalanceStrings.add(getString(R.string.cashlessBalanceAvailableFormat,
                            String.format(currencyFormat, cashless.getValue() - cashless.getMinimalValue())));
                }
                cashlessBalanceStrings.add(getString(R.string.cashlessBalanceLimitFormat,
                        String.format(currencyFormat, cashless.getMinimalValue())));
            }

            if (cashless.useByDefault()) {
                cashlessBalanceStrings.add(getString(R.string.balanceCashlessByDefault));
            }
        } else {
            setCashlessVisibility(false);
        }

        // Both lists get a new adapter even when their section is hidden, so a hidden section's
        // list holds no items.
        mBonusBalanceItems.setAdapter(new ArrayAdapter(this, R.layout.list_item_balance, bonusBalanceStrings));
        mCashlessBalanceItems.setAdapter(new ArrayAdapter(this, R.layout.list_item_balance, cashlessBalanceStrings));

        // The cast requires the anchor to sit in a RelativeLayout. Its right margin becomes the
        // wider value text, which keeps the columns aligned on it.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mAnchor.getLayoutParams();
        if(maxMargin != -1){
            layoutParams.setMargins(0, 0, maxMargin, 0);
            mAnchor.setLayoutParams(layoutParams);
            mAnchor.requestLayout();
        }
    }

    /**
     * Title, value and list switch together. GONE, not INVISIBLE, so a hidden section takes no
     * room in the layout.
     */
    private void setBonusVisibility(boolean visible) {
        if (visible) {
            mBonusAvailableTitle.setVisibility(View.VISIBLE);
            mBonusValue.setVisibility(View.VISIBLE);
            mBonusBalanceItems.setVisibility(View.VISIBLE);
        } else {
            mBonusAvailableTitle.setVisibility(View.GONE);
            mBonusValue.setVisibility(View.GONE);
            mBonusBalanceItems.setVisibility(View.GONE);
        }
    }

    /**
     * Same as setBonusVisibility, for the cashless title, value and list.
     */
    private void setCashlessVisibility(boolean visible) {
        if (visible) {
            mCashlessAvailableTitle.setVisibility(View.VISIBLE);
            mCashlessValue.setVisibility(View.VISIBLE);
            mCashlessBalanceItems.setVisibility(View.VISIBLE);
        } else {
            mCashlessAvailableTitle.setVisibility(View.GONE);
            mCashlessValue.setVisibility(View.GONE);
            mCashlessBalanceItems.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getIgnoredMenuItemId() {
        // The balance menu entry, given by its string id, for the base class's menu handling.
        return R.string.menuViewBalance;
    }

    @Override
    public boolean isSupportingActivity() {
        return true;
    }

    @Override
    protected int getTitleId() {
        // The screen title.
        return R.string.title_activity_balance_info;
    }
}
