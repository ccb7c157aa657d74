/*
 * Destination part of an order. It is shown with the street icon and its own caption resource, and
 * its address is picked through SelectAddressActivity.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.app.Activity;
import android.content.Context;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.SelectAddressActivity;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;

/**
 * The destination address.
 */
public class ToAddress extends Address
{
    public ToAddress(Context context, Order order)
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
        return mContext.getString(R.string.toAddressTitle);
    }

    @Override
    protected int getImageResource()
    {
        return R.drawable.ic_street;
    }

    @Override
    protected void selectAddressFromList(Activity activty)
    {
        // The result comes back to the Activity under TO_ADDRESS_REQUEST. Order sends this address
        // last in its addresses array.
        activty.startActivityForResult(ActivityUtils.getSelectToAddressIntent(SelectAddressActivity.class, activty, this),
                ActivityUtils.TO_ADDRESS_REQUEST);
    }
}
