/*
 * GeoInfo that carries only a geo point, with all text fields null. Its toString gives the
 * localized address-not-found string. Address.setGeoPoint uses it when a point arrives before any
 * suggestion item.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;

public class EmptyGeoInfo extends ApiWrapper.GeoInfo implements SuggestItem
{
    public EmptyGeoInfo(Context context, GeoUtils.CommonGeoPoint point)
    {
        super(context, null, null, null, null, point);
    }

    @Override
    public String toString()
    {
        return mContext.getString(R.string.addressNotFoundString);
    }

}
