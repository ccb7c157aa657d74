/*
 * Order part for the computed bill, visible only while the order state code is
 * CALC_COMPLETED_ORDER_STATE. updateView fills in distance, time and full tax, plus a bonus hint
 * whose amount is capped at the full tax. It then places four anchor views relative to the
 * measured width of the tax text. If the text is not laid out yet, it re-posts that step on a
 * Handler until it is. Tapping the header opens ChangeBillActivity for a result with the current
 * cash, bonus and maximum bonus. The checkout button forwards to the CheckoutListener given at
 * construction.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonRectangle;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.gui.forms.ChangeBillActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.CrewCache;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public class Bill extends TaxDetails
{
    private ButtonRectangle mCheckoutButton;

    private View mChangeBillView;

    /**
     * Called without a null check on every checkout tap, so callers must pass a non-null listener.
     */
    private final CheckoutListener mCheckoutListener;

    private View mChangeBillButtonContainer;

    private TextView mDistanceValue;

    private TextView mTimeValue;

    private TextView mFullTax;

    private View mBonusAvailableBlock;

    private TextView mBonusAvailableMessage;

    private View mBonusBlockDivider;

    private TextView mBonusAvailableValue;

    private View mExpandButton1;

    private View mExpandButton2;

    /**
     * Anchor views whose right margins setupAnchorMargins sets, keeping them aligned with the tax
     * and message text.
     */
    private View mAnchor;

    private View mAnchor1;

    private View mAnchor2;

    private View mAnchor4;

    public Bill(Context context, Order order, CheckoutListener listener)
    {
        super(context, order);
        mCheckoutListener = listener;
    }

    @Override
    protected String getTitle()
    {
        return mContext.getString(R.string.billTitle);
    }

    @Override
    public boolean isVisible()
    {
        // getCode is dereferenced directly, so the state and its code must be non-null whenever
        // visibility is asked.
        return mOrder.getState().getCode().equals(ApiConst.CALC_COMPLETED_ORDER_STATE);
    }

    @Override
    protected int getGroupLayoutId()
    {
        return R.layout.group_item_bill;
    }

    @Override
    protected void setupView(View view)
    {
        mFullTax = (TextView) view.findViewById(R.id.fullTax);
        mBonusBlockDivider = view.findViewById(R.id.divider);
        mBonusAvailableBlock = view.findViewById(R.id.bonusAvailableBlock);
        mBonusAvailableMessage = (TextView) view.findViewById(R.id.bonusAvailableMessage);
        mBonusAvailableValue = (TextView) view.findViewById(R.id.bonusAvailableValue);
        mTimeValue = (TextView) view.findViewById(R.id.timeValue);
        mDistanceValue = (TextView) view.findViewById(R.id.distanceValue);
        mExpandButton1 = view.findViewById(R.id.expandSummary1);
        mExpandButton2 = view.findViewById(R.id.expandSummary2);
        // Exactly one of the two expand buttons shows, chosen by the bonus-hint setting;
        // updateView repeats this.
        ViewUtils.setViewVisible(mExpandButton1, !Customization.needShowUseBonusHint());
        ViewUtils.setViewVisible(mExpandButton2, Customization.needShowUseBonusHint());

        mAnchor = view.findViewById(R.id.anchor);
        mAnchor1 = view.findViewById(R.id.anchor1);
        mAnchor2 = view.findViewById(R.id.anchor2);
        mAnchor4 = view.findViewById(R.id.anchor4);

        // Every field is bound before super.setupView, because updateView dereferences them
        // without null checks.
        setupButtons(view);

        super.setupView(view);
    }

    private void setupButtons(View view)
    {
        mChangeBillButtonContainer = view.findViewById(R.id.changeBillButtonContainer);

        // The whole header layout acts as the button that opens the bill editor.
        mChangeBillView = view.findViewById(R.id.headerLayout);
        mChangeBillView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                changeBill();
            }
        });
        mCheckoutButton = (ButtonRectangle) view.findViewById(R.id.checkoutButton);
        mCheckoutButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mCheckoutListener.onCheckout();
            }
        });
    }

    private void changeBill()
    {
        OrderStatistics statistics = mOrder.getStatistics();
        OrderStatistics.TaxDetailsInfo taxDetails = statistics.getTaxDetails();
        Intent intent = new Intent(mContext, ChangeBillActivity.class);
        // The total passed on is cash plus bonus: cash 250 and bonus 50 send a tax of 300, a bonus
        // of 50 and cash of 250.
        intent.putExtra(ActivityUtils.ORDER_TAX_PARAM, taxDetails.getCash() + taxDetails.getBonus());
        intent.putExtra(ActivityUtils.CURRENT_BONUS_PARAM, taxDetails.getBonus());
        intent.putExtra(ActivityUtils.CURRENT_CASH_PARAM, taxDetails.getCash());
        CrewCache crewCache = CrewCache.instance(mContext);
        // The crew cache's bonus balance is the upper limit. The next line requires mContext to be
        // a TaxiCallerActivity, which receives the result under CHANGE_BILL_REQUEST.
        intent.putExtra(ActivityUtils.MAX_BONUS_PARAM, crewCache.getBonusValue());
        ((TaxiCallerActivity) mContext).startActivityForResult(intent, ActivityUtils.CHANGE_BILL_REQUEST);
    }

    @Override
    public void updateView()
    {
        super.updateView();

        CrewCache cache = CrewCache.instance(mContext);
        // The change-bill button container is shown only when the crew cache reports a bonus.
        boolean hasBonus = cache.hasBonus();

        ViewUtils.setViewVisible(mBonusAvailableBlock, Customization.needShowUseBonusHint());
        ViewUtils.setViewVisible(mBonusBlockDivider, Customization.needShowUseBonusHint());
        double fullTax = mOrder.getStatistics().getFullTax();
        // The offered bonus never exceeds the fare: a balance of 500 against a full tax of 320
        // shows 320, formatted with the float format.
        mBonusAvailableValue.setText(String.format(Customization.getFloatFormat(), Math.min(cache.getBonusValue(), fullTax)));

        ViewUtils.setViewVisible(mExpandButton1, !Customization.needShowUseBonusHint());
        ViewUtils.setViewVisible(mExpandButton2, Customization.needShowUseBonusHint());

        ViewUtils.setViewVisible(mChangeBillButtonContainer, hasBonus);

        mDistanceValue.setText(mContext.getString(R.string.tripDistanceValueFormat, mOrder.getStatistics().getDistance()));
        mTimeValue.setText(mContext.getString(R.string.tripTimeValueFormat, mOrder.getStatistics().getTimeAsString()));

        String format = Customization.getCurrencyFormat();
        // The amount is formatted with the currency format first and then inserted into the trip
        // tax string.
        mFullTax.setText(mContext.getString(R.string.tripTaxValueFormat, String.format(format, fullTax)));

        // Runs after the texts are set, because the margins depend on their measured widths.
        setupAnchorMargins();
    }

    private void setupAnchorMargins()
    {
        // Not laid out yet: retry once the layout pass has run
        if (mFullTax.getWidth() == 0)
        {
            // The Handler binds to the calling thread's looper. The retry re-posts itself each
            // time the tax view still has zero width.
            Handler handler = new Handler();
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    setupAnchorMargins();
                }
            });
        }
        else
        {
            // measure(0, 0) uses UNSPECIFIED specs, so measured widths are natural content widths.
            // buttonWidth adds 8dp of spacing to the expand button.
            mExpandButton1.measure(0, 0);
            int buttonWidth = mExpandButton1.getMeasuredWidth() + ViewUtils.dpToPixels(mContext, 8);

            mFullTax.measure(0, 0);
            // params1 puts the anchor one tax-text width from the right edge; params2 moves it
            // further right by buttonWidth. With a tax width of 200 and a buttonWidth of 72, the
            // right margins are 200 and 128.
            RelativeLayout.LayoutParams fullTaxParams1 = new RelativeLayout.LayoutParams(0, 0);
            fullTaxParams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            fullTaxParams1.setMargins(0, 0, mFullTax.getMeasuredWidth(), 0);
            RelativeLayout.LayoutParams fullTaxParams2 = new RelativeLayout.LayoutParams(0, 0);
            fullTaxParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            fullTaxParams2.setMargins(0, 0, mFullTax.getMeasuredWidth() - buttonWidth, 0);

            mBonusAvailableMessage.measure(0, 0);
            int messageWidth = mBonusAvailableMessage.getMeasuredWidth();

            // If tax, message and 16dp of gap do not fit in the block's inner width, margins are
            // based on block width minus message width instead. Example: block 600 with no
            // padding, message 350, tax 300 and 16dp = 32 gives 682 > 600, so the margins become
            // 250 and 178.
            if (mFullTax.getMeasuredWidth() + messageWidth + ViewUtils.dpToPixels(mContext, 16) > mBonusAvailableBlock.getWidth() - mBonusAvailableBlock.getPaddingRight() - mBonusAvailableBlock.getPaddingLeft())
            {
                fullTaxParams1.setMargins(0, 0, mBonusAvailableBlock.getWidth() - messageWidth, 0);
                fullTaxParams2.setMargins(0, 0, mBonusAvailableBlock.getWidth() - messageWidth - buttonWidth, 0);
                // Both branches assign the same params to the same anchors and differ only in
                // margins. mAnchor and mAnchor1 share one LayoutParams object, and mAnchor2 and
                // mAnchor4 share the other.
                mAnchor.setLayoutParams(fullTaxParams2);
                mAnchor1.setLayoutParams(fullTaxParams2);
                mAnchor2.setLayoutParams(fullTaxParams1);
                mAnchor4.setLayoutParams(fullTaxParams1);
            }
            else
            {
                mAnchor.setLayoutParams(fullTaxParams2);
                mAnchor1.setLayoutParams(fullTaxParams2);
                mAnchor2.setLayoutParams(fullTaxParams1);
                mAnchor4.setLayoutParams(fullTaxParams1);
            }

            // New margins take effect only once each anchor requests a layout pass.
            mAnchor.requestLayout();
            mAnchor1.requestLayout();
            mAnchor2.requestLayout();
            mAnchor4.requestLayout();
        }

    }

    /**
     * Implemented by the screen hosting the bill; it is called when the checkout button is tapped.
     */
    public interface CheckoutListener
    {
        void onCheckout();
    }
}
