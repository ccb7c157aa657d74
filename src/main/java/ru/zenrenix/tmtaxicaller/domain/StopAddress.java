/*
 * Stop part of an order. Its index places it among the stops; the index is shown as a 1-based
 * number and passed along when the stop's address is chosen.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.app.Activity;
import android.content.Context;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.SelectAddressActivity;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;

/**
 * An intermediate stop; the index is its 0-based place among the stops of the StopOver.
 */
public class StopAddress extends Address
{
    private int mIndex;

    public StopAddress(Context context, Order order, int index)
    {
        super(context, order);
        mIndex = index;
    }

    @Override
    public String getTitle()
    {
        return toString();
    }

    @Override
    public String getCaption()
    {
        // The index is shown 1-based, so the stop with index 0 is captioned with 1.
        return mContext.getString(R.string.stopTitle, mIndex + 1);
    }

    @Override
    protected int getImageResource()
    {
        return R.drawable.ic_stops;
    }

    @Override
    protected void selectAddressFromList(Activity activty)
    {
        // The index goes with the request because every stop shares STOP_ADDRESS_REQUEST.
        activty.startActivityForResult(ActivityUtils.getSelectStopAddressIntent(SelectAddressActivity.class, activty, this, mIndex),
                ActivityUtils.STOP_ADDRESS_REQUEST);
    }
}
