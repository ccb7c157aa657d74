/*
 * Abstract order part for one address. It holds the typed text in mSource and a SuggestItem that
 * carries the geo point and city, and it binds a city label and click handlers to the row view.
 * setSuggestItem copies the item's text into mSource. setGeoPoint fills in an EmptyGeoInfo when
 * there is no item yet. In Card mode, taps on the icon, header and summary lead to
 * selectAddressFromList, which is empty here and meant for subclasses. In Group mode those taps go
 * to the base click listener.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.misc.ClearableAutoCompleteTextView;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public abstract class Address extends OrderPart
{
    /**
     * Address text: null means never set (see isNull), and isEmpty also counts whitespace-only
     * text as empty.
     */
    private String mSource;

    private String mCityString;

    protected ClearableAutoCompleteTextView mSourceEdit;

    private SuggestItem mSuggestItem;

    protected boolean mMapEnabled;

    protected ProgressBar mAddressProgress;

    protected TextView mAddressCity;

    public Address(Context context, Order order)
    {
        super(context, order);

        // Read once when the object is built, so a later change to the customization setting does
        // not reach this instance.
        mMapEnabled = Customization.isMapEnabled();
    }

    protected Address(Context context, String source, Order order)
    {
        this(context, order);
        mSource = source;
        // Wraps the bare text in a GeoInfo with null detail fields and the point (0.0, 0.0); the
        // city string is then taken from that item.
        mSuggestItem = new ApiWrapper.GeoInfo(context, null, null, null, source, new GeoUtils.CommonGeoPoint(0.0, 0.0));
        mCityString = mSuggestItem.getCity();
    }

    public String getSource()
    {
        return mSource;
    }

    public void setSource(String source)
    {
        mSource = source;
    }

    public SuggestItem getSuggestItem()
    {
        return mSuggestItem;
    }

    public void setSuggestItem(SuggestItem item)
    {
        // A null item clears the suggestion but keeps the previous text; for example, after "Main
        // St 5" then setSuggestItem(null), getSource still returns "Main St 5".
        mSuggestItem = item;
        if (item != null)
            mSource = item.toString();
    }

    @Override
    public String toString()
    {
        // Falls back to the localized "not specified" text whenever hasValue is false.
        return hasValue() ? mSource : mContext.getString(R.string.valueNotSpecified);
    }

    @Override
    public boolean hasValue()
    {
        return !StringUtils.isEmpty(mSource);
    }

    public boolean isRequired()
    {
        return false;
    }

    public boolean isEmpty()
    {
        // isNull is checked first, so trim is never called on null; "   " counts as empty here.
        return isNull() || (mSource.trim().length() == 0);
    }

    public boolean isNull()
    {
        return mSource == null;
    }

    /**
     * In Card mode every address shows; a loaded order shows only those it has.
     */
    @Override
    public boolean isVisible()
    {
        return mMode == Mode.Card || hasValue();
    }

    @Override
    protected int getGroupLayoutId()
    {
        return R.layout.group_item_address;
    }

    @Override
    protected void setupView(View row)
    {
        // The city label is hidden when the city is empty. Listeners are attached only after the
        // base setupView has run on the same row.
        setAddressCity((TextView) row.findViewById(R.id.addressCity));
        mAddressCity.setText(getCity());
        ViewUtils.setViewVisible(mAddressCity, !StringUtils.isEmpty(getCity()));
        super.setupView(row);
        setupControlsListeners();
    }

    public String getHistoryString()
    {
        // Unlike toString, any non-null text is returned as is, even when it is blank.
        return mSource != null ? mSource : mContext.getString(R.string.valueNotSpecified);
    }

    protected void showSource()
    {
        mSourceEdit.setText(mSource);
    }

    @Override
    public abstract String getTitle();

    public abstract String getCaption();

    public void setupControlsListeners()
    {
        setupSelectAddressAction();
    }

    protected void setupSelectAddressAction()
    {
        // Only Card mode wires anything here. The casts require mContext to be an Activity,
        // otherwise a ClassCastException is thrown.
        if (mMode == Mode.Card)
        {
            View.OnClickListener clickHandler = getSelectFromListHandler((Activity) mContext);
            getGroupIcon().setOnClickListener(clickHandler);
            getGroupHeader().setOnClickListener(clickHandler);
            TextView groupSummary = getGroupSummary();
            // The summary view is optional. When present, it gets the details handler, which by
            // default does the same as the list handler.
            if (groupSummary != null)
            {
                View.OnClickListener clickListener = getSelectAddressDetailsHandler((Activity) mContext);
                groupSummary.setOnClickListener(clickListener);
            }
        }
    }

    protected View.OnClickListener getSelectFromListHandler(final Activity activty)
    {
        // Any mode other than Card or Group returns null, which leaves the view without a click
        // action.
        View.OnClickListener clickListener = null;

        switch (mMode)
        {
            case Card:
                clickListener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        selectAddressFromList(activty);
                    }
                };
                break;
            case Group:
                clickListener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Group mode delegates to the base click listener and does nothing when
                        // none is set.
                        if (getClickListener() != null)
                        {
                            getClickListener().onClick();
                        }
                    }
                };
                break;
        }

        return clickListener;
    }

    protected View.OnClickListener getSelectAddressDetailsHandler(final Activity activty)
    {
        // Hook for subclasses that want the summary tap to differ from the header and icon tap.
        return getSelectFromListHandler(activty);
    }

    /**
     * Empty by default: Card-mode taps do nothing unless a subclass overrides this.
     */
    protected void selectAddressFromList(Activity activty)
    {

    }

    public GeoUtils.CommonGeoPoint getGeoPoint()
    {
        return mSuggestItem != null ? mSuggestItem.getGeoPoint() : null;
    }

    public void setGeoPoint(GeoUtils.CommonGeoPoint geoPoint)
    {
        // Changes the point on the existing item in place. Otherwise it stores a placeholder item
        // so the point is kept. mSource is left unchanged in both cases.
        if (mSuggestItem != null)
        {
            mSuggestItem.setGeoPoint(geoPoint);
        }
        else
        {
            mSuggestItem = new EmptyGeoInfo(mContext, geoPoint);
        }
    }

    public boolean isLocationDefined()
    {
        // Each link is null-checked in order before isDefined is asked.
        return mSuggestItem != null && mSuggestItem.getGeoPoint() != null && mSuggestItem.getGeoPoint().isDefined();
    }

    public double getLatitude()
    {
        // Returns 0 when there is no point, which looks the same as a real 0 coordinate; check
        // isLocationDefined to tell them apart.
        double latitude = 0;
        GeoUtils.CommonGeoPoint geoPoint = getGeoPoint();
        if (geoPoint != null)
            latitude = geoPoint.getLatitude();

        return latitude;
    }

    public double getLongitude()
    {
        double longitude = 0;
        GeoUtils.CommonGeoPoint geoPoint = getGeoPoint();
        if (geoPoint != null)
            longitude = geoPoint.getLongitude();

        return longitude;
    }

    public void setCardView(View cardView)
    {
        // Assigns the view fields inherited from the base part.
        mCardView = cardView;
    }

    public void setGroupView(View groupView)
    {
        mGroupView = groupView;
    }

    public void setAddressCity(TextView addressCity)
    {
        this.mAddressCity = addressCity;
    }

    public TextView getAddressCity()
    {
        return mAddressCity;
    }

    public String getCity()
    {
        // Set by the text constructor or by setCity only; setSuggestItem does not refresh it.
        return mCityString;
    }

    public void setCity(String city)
    {
        mCityString = city;
    }
}
