/*
 * Group-mode order part, visible only in the finished state, with three rating smileys and a
 * new-order button. The first smiley tap sends a score of 1, 3 or 5 through
 * ApiWrapper.sendFeedback and greys the other two icons. It then stores the rating on the order
 * and removes all three listeners, so this view accepts one rating. When an already rated order is
 * set up again, the unchosen icons are greyed and no listeners are attached.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;

public class FinishedActions extends OrderPart
{
    private ImageView mSmilePlus;

    private ImageView mSmileNeutral;

    private ImageView mSmileMinus;

    private View mCreateNewOrderButton;

    public FinishedActions(Context context, Order order)
    {
        super(context, order);
        // Always Group mode, whatever the base class sets.
        mMode = Mode.Group;
    }

    @Override
    protected String getTitle()
    {
        // No title and, below, no image resource (0) for this part.
        return null;
    }

    @Override
    public boolean isVisible()
    {
        return mOrder.getState().getCode().equals(ApiConst.FINISHED_ORDER_STATE);
    }

    @Override
    protected int getImageResource()
    {
        return 0;
    }

    @Override
    protected void setupView(View view)
    {
        mSmileMinus = (ImageView) view.findViewById(R.id.smileMinus);
        mSmileNeutral = (ImageView) view.findViewById(R.id.smileNeutral);
        mSmilePlus = (ImageView) view.findViewById(R.id.smilePlus);

        View.OnClickListener smileClickHandler = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Maps minus to 1, neutral to 3 and plus to 5, greying every icon that was not
                // tapped. Tapping neutral greys minus and plus and leaves evaluation at 3.
                int evaluation = 0;
                if (v.getId() == R.id.smileMinus)
                {
                    evaluation = 1;
                }
                else
                {
                    mSmileMinus.setImageResource(R.drawable.gray_smile_minus);
                }

                if (v.getId() == R.id.smileNeutral)
                {
                    evaluation = 3;
                }
                else
                {
                    mSmileNeutral.setImageResource(R.drawable.gray_smile_neutral);
                }

                if (v.getId() == R.id.smilePlus)
                {
                    evaluation = 5;
                }
                else
                {
                    mSmilePlus.setImageResource(R.drawable.gray_smile_plus);
                }

                // Evaluation stays 0 only if the view id matches none of the smileys; then nothing
                // is sent, but the listeners are still removed below.
                if (evaluation != 0)
                {
                    ApiWrapper.sendFeedback(mContext, mOrder.getId(), evaluation);
                    mOrder.setRated(true);
                    mOrder.setRating(evaluation);
                }

                // Detaching all three listeners stops a second rating from this view.
                mSmileMinus.setOnClickListener(null);
                mSmileNeutral.setOnClickListener(null);
                mSmilePlus.setOnClickListener(null);
            }
        };

        // A rating other than 1, 3 or 5 greys all three icons.
        if (mOrder.isRated())
        {
            int rating = mOrder.getRating();
            if (rating != 1)
            {
                mSmileMinus.setImageResource(R.drawable.gray_smile_minus);
            }

            if (rating != 3)
            {
                mSmileNeutral.setImageResource(R.drawable.gray_smile_neutral);
            }

            if (rating != 5)
            {
                mSmilePlus.setImageResource(R.drawable.gray_smile_plus);
            }

        }
        else
        {
            mSmileMinus.setOnClickListener(smileClickHandler);
            mSmileNeutral.setOnClickListener(smileClickHandler);
            mSmilePlus.setOnClickListener(smileClickHandler);
        }

        mCreateNewOrderButton = view.findViewById(R.id.newOrderButton);
        // The tap handler casts mContext to TaxiCallerActivity, so this part must live in that
        // activity.
        mCreateNewOrderButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((TaxiCallerActivity) mContext).startExistingOrdersActivityWithoutDialog();
            }
        });
    }

    /**
     * Nothing is refreshed here: icons and listeners are set only in setupView.
     */
    @Override
    public void updateView()
    {
    }

    @Override
    protected int getGroupLayoutId()
    {
        return R.layout.group_item_finished_actions;
    }

}
