/*
 * Group-mode order part, visible in the finished state, that shows trip distance, time and full
 * tax. updateView shows or hides a placeholder image and the header block by state code and fills
 * the texts. It then sets anchor margins from the measured tax width, re-posting on a Handler
 * until the tax view has been laid out. The layout logic mirrors Bill but measures against the
 * time prompt, with no button offset or gap.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public class FinishedOrderInfo extends TaxDetails
{
    private TextView mDistancePrompt;

    private TextView mDistanceValue;

    private TextView mTimeValue;

    private TextView mFullTax;

    /**
     * View with the expandSummary id, kept as a spacer that updateView shows or hides by order
     * state.
     */
    protected View mDummyImage;

    private View mHeaderBlock;

    private TextView mTimePrompt;

    private View mDataBlock;

    private View mAnchor1;

    private View mAnchor2;

    private View mAnchor3;

    public FinishedOrderInfo(Context context, Order order)
    {
        super(context, order);
        mMode = Mode.Group;
    }

    @Override
    protected String getTitle()
    {
        return mContext.getString(R.string.orderStateFinished);
    }

    @Override
    public boolean isVisible()
    {
        return mOrder.getState().getCode().equals(ApiConst.FINISHED_ORDER_STATE);
    }

    @Override
    protected int getImageResource()
    {
        return R.drawable.ic_big_car;
    }

    @Override
    protected void setupView(View view)
    {
        mHeaderBlock = view.findViewById(R.id.headerBlock);
        mDataBlock = view.findViewById(R.id.dataBlock);
        mDummyImage = view.findViewById(R.id.expandSummary);

        mDistanceValue = (TextView) view.findViewById(R.id.distanceValue);
        mDistancePrompt = (TextView) view.findViewById(R.id.distancePrompt);
        mTimeValue = (TextView) view.findViewById(R.id.timeValue);
        mFullTax = (TextView) view.findViewById(R.id.fullTax);
        mAnchor1 = view.findViewById(R.id.anchor1);
        mAnchor2 = view.findViewById(R.id.anchor2);
        mAnchor3 = view.findViewById(R.id.anchor3);
        mTimePrompt = (TextView) view.findViewById(R.id.timePrompt);
        // Every field is bound before super.setupView, because updateView dereferences them
        // without null checks.
        super.setupView(view);
    }

    @Override
    public void updateView()
    {
        super.updateView();

        // Finished state removes the placeholder from the horizontal layout. Calc-completed keeps
        // its space but makes it invisible. Any other state leaves it as it was.
        if (mOrder.getState().getCode().equals(ApiConst.FINISHED_ORDER_STATE))
        {
            ViewUtils.setViewVisibleInHorizontalLayout(mDummyImage, false);
        }
        else if (mOrder.getState().getCode().equals(ApiConst.CALC_COMPLETED_ORDER_STATE))
        {
            ViewUtils.setViewVisibleInHorizontalLayout(mDummyImage, true);
            mDummyImage.setVisibility(View.INVISIBLE);
        }

        // The header block shows only for a finished order.
        ViewUtils.setViewVisible(mHeaderBlock, mOrder.getState().getCode().equals(ApiConst.FINISHED_ORDER_STATE));

        mDistanceValue.setText(mContext.getString(R.string.tripDistanceValueFormat, mOrder.getStatistics().getDistance()));
        mTimeValue.setText(mContext.getString(R.string.tripTimeValueFormat, mOrder.getStatistics().getTimeAsString()));

        String format = Customization.getCurrencyFormat();
        // The full tax is formatted with the currency format and then inserted into the trip tax
        // string.
        mFullTax.setText(mContext.getString(R.string.tripTaxValueFormat, String.format(format, mOrder.getStatistics().getFullTax())));

        setupAnchorMargins();
    }

    @Override
    protected int getGroupLayoutId()
    {
        return R.layout.group_item_finished_info;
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

            mFullTax.measure(0, 0);
            RelativeLayout.LayoutParams fullTaxParams1 = new RelativeLayout.LayoutParams(0, 0);
            fullTaxParams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // Both params start with the same right margin, the tax text width: a tax width of 180
            // gives a right margin of 180.
            fullTaxParams1.setMargins(0, 0, mFullTax.getMeasuredWidth(), 0);
            RelativeLayout.LayoutParams fullTaxParams2 = new RelativeLayout.LayoutParams(0, 0);
            fullTaxParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            fullTaxParams2.setMargins(0, 0, mFullTax.getMeasuredWidth(), 0);

            mTimePrompt.measure(0, 0);
            int messageWidth = mTimePrompt.getMeasuredWidth();
            // If tax plus prompt exceed the data block's inner width, the margin becomes block
            // width minus prompt width. Example: block 500 with 16 padding on each side, prompt
            // 300 and tax 220 gives 520 > 468, so the margin is 200.
            if (mFullTax.getMeasuredWidth() + messageWidth > mDataBlock.getWidth() - mDataBlock.getPaddingRight() - mDataBlock.getPaddingLeft())
            {
                fullTaxParams1.setMargins(0, 0, mDataBlock.getWidth() - messageWidth, 0);
                fullTaxParams2.setMargins(0, 0, mDataBlock.getWidth() - messageWidth, 0);
                // Both branches make the same assignments. mAnchor1 gets params1, and mAnchor2 and
                // mAnchor3 share params2, whose margins are identical.
                mAnchor1.setLayoutParams(fullTaxParams1);
                mAnchor2.setLayoutParams(fullTaxParams2);
                mAnchor3.setLayoutParams(fullTaxParams2);
            }
            else
            {
                mAnchor1.setLayoutParams(fullTaxParams1);
                mAnchor2.setLayoutParams(fullTaxParams2);
                mAnchor3.setLayoutParams(fullTaxParams2);
            }

            // New margins take effect only once each anchor requests a layout pass.
            mAnchor1.requestLayout();
            mAnchor2.requestLayout();
            mAnchor3.requestLayout();
        }
    }
}
