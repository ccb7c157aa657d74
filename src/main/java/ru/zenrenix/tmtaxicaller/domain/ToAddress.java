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
    public boolean isVisible()
    {
        return mMode == Mode.Card || hasValue();
    }

    @Override
    protected int getImageResource()
    {
        return R.drawable.ic_street;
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
        activty.startActivityForResult(ActivityUtils.getSelectToAddressIntent(SelectAddressActivity.class, activty, this),
                ActivityUtils.TO_ADDRESS_REQUEST);
    }
}
