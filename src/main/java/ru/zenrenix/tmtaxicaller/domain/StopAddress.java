package ru.zenrenix.tmtaxicaller.domain;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.SelectAddressActivity;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;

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

    public int getIndex()
    {
        return mIndex;
    }

    @Override
    public String getTitle()
    {
        return toString();
    }

    @Override
    public String getCaption()
    {
        return mContext.getString(R.string.stopTitle, mIndex + 1);
    }

    @Override
    public boolean isVisible()
    {
        return mMode == Mode.Card || hasValue();
    }

    @Override
    protected int getImageResource()
    {
        return R.drawable.ic_stops;
    }

    @Override
    protected int getGroupLayoutId()
    {
        return R.layout.group_item_address;
    }

    @Override
    protected void setupView(View view)
    {
        setAddressCity((TextView) view.findViewById(R.id.addressCity));
        mAddressCity.setText(getCity());
        ViewUtils.setViewVisible(mAddressCity, !StringUtils.isEmpty(getCity()));
        super.setupView(view);
    }

    @Override
    protected void selectAddressFromList(Activity activty)
    {
        activty.startActivityForResult(ActivityUtils.getSelectStopAddressIntent(SelectAddressActivity.class, activty, this, mIndex),
                ActivityUtils.STOP_ADDRESS_REQUEST);
    }
}
