/*
 * Holds one taxi order and converts it to and from the server's JSON. The constructor makes every
 * part once, with each part holding this order, and lists them in mParts, whose order
 * getPart(index) follows. OrderState is given the OrderTime part, so the time that fromJSON sets
 * is the one the state reads. fromJSON fills an order read from the server and switches all parts
 * to Group mode, while toJSON gathers a new order's parts into a request body. Both go through
 * fillAddress or addressToJSON for each address.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.utils.TimeUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.CrewCache;

/**
 * A taxi order: its parts in display order, its state and its trip statistics. It is built empty
 * for a new order, or from the server's order JSON for an existing one.
 */
public class Order
{
    /**
     * These two fields live inside the source address object, not at the top level like the
     * comment.
     */
    private static final String ENTRANCE_FIELD = "entrance";
    private static final String APARTMENT_FIELD = "apartment";

    private final Context mContext;

    /**
     * The list order is the display order. The address, time and crew parts are also kept in their
     * own fields.
     */
    private final List<OrderPart> mParts = new ArrayList<OrderPart>();

    private final FromAddress mFromAddress;

    private final ToAddress mToAddress;

    private final StopOver mStopOver;

    private final OrderTime mOrderTime;

    private final OrderedCrewInfo mCrewInfo;

    private final OrderState mState;

    private final OrderStatistics mStatistics;

    private int mId;

    private boolean mIsRated;

    private int mRating;

    public Order(Context context)
    {
        mContext = context;

        mFromAddress = new FromAddress(context, this);
        mToAddress = new ToAddress(context, this);
        mStopOver = new StopOver(context, this);
        mOrderTime = new OrderTime(context, this);
        mCrewInfo = new OrderedCrewInfo(context, this);

        mParts.add(mFromAddress);
        mParts.add(mToAddress);
        mParts.add(mStopOver);
        mParts.add(mOrderTime);
        mParts.add(mCrewInfo);
        // The bill gets the context as its checkout listener only when the context implements
        // Bill.CheckoutListener; otherwise it gets null.
        mParts.add(new Bill(context, this, context instanceof Bill.CheckoutListener ? (Bill.CheckoutListener) context : null));
        mParts.add(new FinishedOrderInfo(context, this));
        mParts.add(new FinishedActions(context, this));

        // The state is given the time part object itself, so it always sees the part's current
        // time.
        mState = new OrderState(context, mOrderTime);
        mStatistics = new OrderStatistics();
        // Tax details exist from the start, so fromJSON can fill them without a null check.
        mStatistics.setTaxDetails(new OrderStatistics.TaxDetailsInfo());
    }

    public int getPartCount()
    {
        return mParts.size();
    }

    public OrderPart getPart(int index)
    {
        return mParts.get(index);
    }

    public OrderState getState()
    {
        return mState;
    }

    public OrderStatistics getStatistics()
    {
        return mStatistics;
    }

    public int getId()
    {
        return mId;
    }

    public boolean isRated()
    {
        return mIsRated;
    }

    public void setRated(boolean rated)
    {
        mIsRated = rated;
    }

    public int getRating()
    {
        return mRating;
    }

    public void setRating(int rating)
    {
        mRating = rating;
    }

    public FromAddress getFromAddress()
    {
        return mFromAddress;
    }

    public ToAddress getToAddress()
    {
        return mToAddress;
    }

    public StopOver getStopOver()
    {
        return mStopOver;
    }

    public OrderTime getOrderTime()
    {
        return mOrderTime;
    }

    public OrderedCrewInfo getCrewInfo()
    {
        return mCrewInfo;
    }

    /**
     * Reads an order as the server lists it and puts every part in Group mode. The stops come first
     * in "addresses", the destination last.
     */
    public void fromJSON(JSONObject json)
    {
        try
        {
            // Id, state, source address and addresses are required. A missing one throws, which
            // ends the reading early.
            mId = json.getInt(ApiConst.ORDER_ID_FIELD);
            mState.setCode(json.getString(ApiConst.ORDER_STATE_FIELD));
            mState.setIsPrior(json.optBoolean(ApiConst.IS_ORDER_PRELIMINARY_FIELD));
            mState.setAbortReason(getString(json, ApiConst.ORDER_ABORT_REASON_FIELD));

            String sourceTime = getString(json, ApiConst.ORDER_TIME_FIELD);
            // A missing or empty time leaves the time part as it was built.
            if (sourceTime != null && sourceTime.length() > 0)
            {
                // The server's time, as toJSON sends it.
                mOrderTime.setAsString(sourceTime);
                // After setAsString parses the text, the value is shifted from server time to
                // local time.
                mOrderTime.set(TimeUtils.convertServerTimeToLocal(mOrderTime.getValue()));
            }

            JSONObject source = json.getJSONObject(ApiConst.FROM_ADDRESS_FIELD);
            fillAddress(mFromAddress, source);
            mFromAddress.setEntrance(getString(source, ENTRANCE_FIELD));
            mFromAddress.setApartment(getString(source, APARTMENT_FIELD));
            mFromAddress.setComment(getString(json, ApiConst.COMMENT_PARAM));

            JSONArray addresses = json.getJSONArray(ApiConst.ADDRESSES_ARRAY);
            // With n entries, the first n-1 are stops and the last is the destination. For
            // example, 3 entries give stops 0 and 1, and the destination is entry 2.
            int stopCount = addresses.length() - 1;
            for (int i = 0; i < stopCount; i++)
            {
                StopAddress stop = new StopAddress(mContext, this, i);
                fillAddress(stop, addresses.getJSONObject(i));
                mStopOver.getStops().add(stop);
            }
            // An empty array gives -1, so there are no stops and the destination is left unset.
            if (stopCount >= 0)
                fillAddress(mToAddress, addresses.getJSONObject(stopCount));

            // isNull is also true for a missing field, so both cases keep the current group.
            if (!json.isNull(ApiConst.CREW_GROUP_FIELD))
                mCrewInfo.setCurrentGroupId(json.getInt(ApiConst.CREW_GROUP_FIELD));

            List<Integer> requirementIds = new ArrayList<Integer>();
            JSONArray requirements = json.optJSONArray(ApiConst.REQUIREMENTS_ARRAY);
            if (requirements != null)
            {
                for (int i = 0; i < requirements.length(); i++)
                    requirementIds.add(requirements.getInt(i));
            }
            // Always set, to an empty list when the order has no requirements array.
            mCrewInfo.setActiveRequirementsIds(requirementIds);

            JSONObject bill = json.optJSONObject(ApiConst.ORDER_STATISTICS_OBJECT);
            if (bill != null)
            {
                // Without the statistics object every value keeps its default, and absent fields
                // inside it read as 0.
                mStatistics.setFullTax(bill.optDouble(ApiConst.TAX_FIELD, 0));
                mStatistics.setTime(bill.optInt(ApiConst.TRIP_TIME_FIELD));
                mStatistics.setDistance(bill.optInt(ApiConst.TRIP_DISRANCE_FIELD));
                OrderStatistics.TaxDetailsInfo taxDetails = mStatistics.getTaxDetails();
                taxDetails.setCash(bill.optDouble(ApiConst.CASH_TAX_FIELD, 0));
                taxDetails.setCashless(bill.optDouble(ApiConst.CASHLESS_TAX_FIELD, 0));
                taxDetails.setBonus(bill.optDouble(ApiConst.BONUS_TAX_FIELD, 0));
                taxDetails.setBankCard(bill.optDouble(ApiConst.BANK_CARD_TAX_FIELD, 0));
            }

            mRating = json.optInt(ApiConst.RATING_PARAM);
            // A rating of 0 or less, or no rating at all, counts as not rated.
            mIsRated = mRating > 0;
        }
        catch (JSONException e)
        {
            // Fields read before the failure keep their new values, and the rest keep what they
            // had.
            e.printStackTrace();
        }

        // This loop is outside the try, so the parts switch to Group mode even after a failed
        // read.
        for (OrderPart part : mParts)
            part.setMode(OrderPart.Mode.Group);
    }

    /**
     * The create_order body. A time of "now" goes as an empty source_time; a later one in server
     * time, as a prior order unless it is within the service's margin.
     */
    public JSONObject toJSON()
    {
        JSONObject json = new JSONObject();
        try
        {
            JSONObject source = addressToJSON(mFromAddress);
            // org.json's put with a null value drops the key, so an unset entrance or apartment is
            // left out; the same goes for the comment below.
            source.put(ENTRANCE_FIELD, mFromAddress.getEntrance());
            source.put(APARTMENT_FIELD, mFromAddress.getApartment());
            json.put(ApiConst.FROM_ADDRESS_FIELD, source);
            json.put(ApiConst.COMMENT_PARAM, mFromAddress.getComment());

            JSONArray addresses = new JSONArray();
            for (Address stop : mStopOver.getStops())
                addresses.put(addressToJSON(stop));
            // The destination always goes last, so the array has one more entry than there are
            // stops, matching how fromJSON splits it.
            addresses.put(addressToJSON(mToAddress));
            json.put(ApiConst.ADDRESSES_ARRAY, addresses);

            boolean isNow = mOrderTime.isNow();
            // A later time is shifted from local time to server time and then formatted with
            // ApiConst.DATE_TIME_FORMAT, the reverse of what fromJSON does.
            json.put(ApiConst.ORDER_TIME_FIELD, isNow ? ""
                    : new SimpleDateFormat(ApiConst.DATE_TIME_FORMAT).format(TimeUtils.convertLocalTimeToServer(mOrderTime.getValue())));
            json.put(ApiConst.IS_ORDER_PRELIMINARY_FIELD, !mOrderTime.isInCurrentTimeLimit());

            Integer crewGroupId = mCrewInfo.getCurrentCrewGroupId();
            // When there is no group, it is sent as an explicit JSON null rather than left out.
            json.put(ApiConst.CREW_GROUP_FIELD, crewGroupId != null ? crewGroupId : JSONObject.NULL);
            json.put(ApiConst.REQUIREMENTS_ARRAY, new JSONArray(mCrewInfo.getActiveRequirementIds()));
            // The bonus choice is read from CrewCache, not from the order's parts.
            json.put(ApiConst.CLIENT_USE_BONUS_FIELD, CrewCache.instance(mContext).useBonus());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }

    private void fillAddress(Address address, JSONObject json) throws JSONException
    {
        String city = getString(json, ApiConst.ADDRESS_CITY_FIELD);
        // A missing latitude or longitude reads as 0.
        GeoUtils.CommonGeoPoint point = new GeoUtils.CommonGeoPoint(json.optDouble(ApiConst.LATITUDE_FIELD, 0), json.optDouble(ApiConst.LONGITUDE_FIELD, 0));
        // The address text is required: getString throws when it is missing, which ends fromJSON's
        // reading.
        address.setSuggestItem(new ApiWrapper.GeoInfo(mContext, city, null, null, json.getString(ApiConst.ADDRESS_FIELD), point));
        // The address's city is set from the suggest item just built from the same JSON.
        address.setCity(address.getSuggestItem().getCity());
    }

    private static JSONObject addressToJSON(Address address) throws JSONException
    {
        JSONObject json = new JSONObject();
        // When isNull() is true the address text goes as an empty string, and an unknown city goes
        // as JSON null.
        json.put(ApiConst.ADDRESS_FIELD, address.isNull() ? "" : address.getSource());
        json.put(ApiConst.ADDRESS_CITY_FIELD, address.getCity() != null ? address.getCity() : JSONObject.NULL);
        json.put(ApiConst.LATITUDE_FIELD, address.getLatitude());
        json.put(ApiConst.LONGITUDE_FIELD, address.getLongitude());
        return json;
    }

    /**
     * A missing field and a JSON null both give null.
     */
    private static String getString(JSONObject json, String name)
    {
        return json.isNull(name) ? null : json.optString(name);
    }
}
