/*
 * Pick-up address part of an order. The title is the shown address and the caption comes from a
 * string resource, while the summary line lists the details that Order.fromJSON fills and
 * Order.toJSON sends. Choosing the address opens SelectAddressActivity under FROM_ADDRESS_REQUEST,
 * and the calling Activity receives the result.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.SelectAddressActivity;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;

/**
 * The pick-up address. Its summary line holds the entrance, apartment and comment, and tapping it
 * opens the details screen.
 */
public class FromAddress extends Address
{
    /**
     * Each of the three stays null until it is set, and Order.toJSON leaves a null one out of the
     * request.
     */
    private String mEntrance;

    private String mApartment;

    private String mComment;

    public FromAddress(Context context, Order order)
    {
        super(context, order);
    }

    @Override
    public String getTitle()
    {
        return toString();
    }

    @Override
    public String getCaption()
    {
        return mContext.getString(R.string.fromAddressTitle);
    }

    @Override
    protected int getImageResource()
    {
        return R.drawable.ic_house2;
    }

    /**
     * A new order always shows the details line (as a hint while empty); an existing one only when
     * it has details.
     */
    @Override
    public boolean hasSummary()
    {
        return mMode == Mode.Card || !StringUtils.isEmpty(getDetails());
    }

    @Override
    public void updateView()
    {
        // The base call sets the summary to toString() and sets its visibility from hasSummary();
        // here the text is then replaced with the details.
        super.updateView();
        TextView summary = getGroupSummary();
        if (summary != null)
        {
            String details = getDetails();
            // The hint shows only while no detail is given. In Group mode an empty summary is
            // hidden anyway, because hasSummary() is then false.
            summary.setText(StringUtils.isEmpty(details) ? mContext.getString(R.string.fromAddressDetailsHint) : details);
        }
    }

    private String getDetails()
    {
        // Entrance, apartment and comment are added in that order, each through its own format
        // string.
        return new StringUtils.Builder()
                .addWithCommaAndSpaceIfNotEmpty(mContext, R.string.entranceFormat, mEntrance)
                .addWithCommaAndSpaceIfNotEmpty(mContext, R.string.apartmentFormat, mApartment)
                .addWithCommaAndSpaceIfNotEmpty(mContext, R.string.orderCommentFormat, mComment)
                .build();
    }

    @Override
    protected void selectAddressFromList(Activity activty)
    {
        activty.startActivityForResult(ActivityUtils.getSelectFromAddressIntent(SelectAddressActivity.class, activty, this),
                ActivityUtils.FROM_ADDRESS_REQUEST);
    }

    @Override
    protected View.OnClickListener getSelectAddressDetailsHandler(final Activity activty)
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Started for a result, so the calling Activity receives the edited details under
                // FROM_ADDRESS_DETAILS_REQUEST.
                activty.startActivityForResult(ActivityUtils.getFromAddressDetailsIntent(activty, FromAddress.this),
                        ActivityUtils.FROM_ADDRESS_DETAILS_REQUEST);
            }
        };
    }

    public String getEntrance()
    {
        return mEntrance;
    }

    public void setEntrance(String entrance)
    {
        mEntrance = entrance;
    }

    public String getApartment()
    {
        return mApartment;
    }

    public void setApartment(String apartment)
    {
        mApartment = apartment;
    }

    public String getComment()
    {
        return mComment;
    }

    public void setComment(String comment)
    {
        mComment = comment;
    }
}
