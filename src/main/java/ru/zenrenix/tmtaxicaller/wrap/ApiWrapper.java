/*
 * Turns screen-level requests into taxi-API commands sent through ApiCaller.callTaxiApi.
 * Parameters are built with makeParams, and the DATA_OBJECT of each reply is parsed into domain
 * objects before the listener is called. Sign-in takes two steps. startAuth requests an SMS code
 * and stores the request time in SettingsProvider, which checkRequestSmsTime and
 * getRequestSmsTimeString read to enforce the wait between requests. finishAuth then sends the
 * code and stores the returned auth token. Address suggestions come either from the service
 * (streets, points of interest, houses) or from the Yandex geocoder through YandexGeoCodeTask,
 * which returns GeoInfo items.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiCaller;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.api.HttpUtils;
import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.OrderStatistics;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;

/**
 * The taxi service's API as the screens use it. Every listener is called on the UI thread.
 */
public class ApiWrapper
{
    /**
     * HTTP method names handed to callTaxiApi with each command.
     */
    private static final String GET = "GET";
    private static final String POST = "POST";
    /**
     * Command names given to ApiCaller.callTaxiApi. Each public call below uses exactly one of
     * them.
     */
    private static final String START_AUTH_COMMAND = "start_auth";
    private static final String FINISH_AUTH_COMMAND = "finish_auth";
    private static final String SERVER_TIME_COMMAND = "server_time";
    private static final String ADDRESSES_COMMAND = "addresses";
    private static final String HOUSES_COMMAND = "houses";
    private static final String FEEDBACK_COMMAND = "feedback";
    private static final String ORDERS_COMMAND = "orders";
    private static final String CREATE_ORDER_COMMAND = "create_order";
    private static final String CHECKOUT_COMMAND = "checkout";
    private static final String CLIENT_INFO_COMMAND = "client_info";
    /** Least time between two SMS code requests, ms. */
    private static final long REQUEST_SMS_INTERVAL = 60 * 1000;

    /**
     * One geocoder result offered as a suggestion. Kind and precision are not constructor
     * arguments: they are filled in afterwards by getGeoInfoFromJSON or YandexGeoCodeTask, and
     * getType and isMaximalPrecision depend on them.
     */
    public static class GeoInfo implements SuggestItem
    {
        /**
         * These keys are used both for toJSON and by YandexGeoCodeTask to read the geocoder
         * metadata, so they must match the geocoder's field names.
         */
        private static final String TEXT_FIELD = "text";
        private static final String KIND_FIELD = "kind";
        private static final String PRECISION_FIELD = "precision";
        /**
         * The single precision value that isMaximalPrecision accepts.
         */
        private static final String MAXIMAL_PRECISION = "exact";
        /**
         * Kind values that getType maps to House and Street, and that YandexGeoCodeTask matches
         * against address components.
         */
        private static final String HOUSE_KIND = "house";
        private static final String STREET_KIND = "street";

        protected Context mContext;
        private String mCity;
        private String mStreet;
        private String mHouse;
        private String mText;
        private String mKind;
        private String mPrecision;
        private GeoUtils.CommonGeoPoint mPoint;

        public GeoInfo(Context context, String city, String street, String house, String text, GeoUtils.CommonGeoPoint point)
        {
            mContext = context;
            mCity = city;
            mStreet = street;
            mHouse = house;
            mText = text;
            mPoint = point;
        }

        /**
         * A null precision, as on an item built by the constructor alone, gives false.
         */
        public boolean isMaximalPrecision()
        {
            return MAXIMAL_PRECISION.equals(mPrecision);
        }

        @Override
        public DbAndTMAddresses.AddressType getType()
        {
            // Any other kind, null included, falls through to POI.
            if (HOUSE_KIND.equals(mKind))
                return DbAndTMAddresses.AddressType.House;
            if (STREET_KIND.equals(mKind))
                return DbAndTMAddresses.AddressType.Street;
            return DbAndTMAddresses.AddressType.POI;
        }

        /**
         * The city, else the bracketed city of the text.
         */
        @Override
        public String getCity()
        {
            return (mCity != null) ? mCity : StringUtils.getCityFromAddress(mText);
        }

        @Override
        public GeoUtils.CommonGeoPoint getGeoPoint()
        {
            return mPoint;
        }

        @Override
        public void setGeoPoint(GeoUtils.CommonGeoPoint point)
        {
            mPoint = point;
        }

        @Override
        public JSONObject toJSON()
        {
            // Android's JSONObject.put removes the key when the value is null. Null fields are
            // therefore left out, and getGeoInfoFromJSON reads them back as null through optString
            // with a null default.
            JSONObject json = new JSONObject();
            try
            {
                // The type ordinal lets a reader of the stored JSON tell that this item is a
                // GeoInfo.
                json.put(SUGGEST_ITEM_TYPE_FIELD, SuggestItemType.GEO_INFO_TYPE.ordinal());
                json.put(CITY_FIELD, mCity);
                json.put(STREET_FIELD, mStreet);
                json.put(HOUSE_FIELD, mHouse);
                json.put(TEXT_FIELD, mText);
                json.put(KIND_FIELD, mKind);
                json.put(PRECISION_FIELD, mPrecision);
                if (mPoint != null)
                    json.put(GEO_POINT_FIELD, mPoint.toJSON());
            }
            catch (JSONException e)
            {
                // A JSON error is only logged, and the partly filled object is still returned.
                e.printStackTrace();
            }
            return json;
        }

        /**
         * Rebuilds an item written by toJSON. Missing keys become null, and a missing point gives
         * a null point. A point without a coordinate gets NaN from optDouble.
         */
        public static GeoInfo getGeoInfoFromJSON(Context context, JSONObject json)
        {
            JSONObject point = json.optJSONObject(GEO_POINT_FIELD);
            GeoInfo geoInfo = new GeoInfo(context,
                    json.optString(CITY_FIELD, null),
                    json.optString(STREET_FIELD, null),
                    json.optString(HOUSE_FIELD, null),
                    json.optString(TEXT_FIELD, null),
                    (point == null) ? null : new GeoUtils.CommonGeoPoint(
                            point.optDouble(GeoUtils.CommonGeoPoint.LATITUDE_FIELD),
                            point.optDouble(GeoUtils.CommonGeoPoint.LONGITUDE_FIELD)));
            // Kind and precision are set directly on the private fields because the constructor
            // does not take them.
            geoInfo.mKind = json.optString(KIND_FIELD, null);
            geoInfo.mPrecision = json.optString(PRECISION_FIELD, null);
            return geoInfo;
        }

        @Override
        public String toString()
        {
            // Suggestion lists show the geocoder's full address text.
            return mText;
        }
    }

    public interface BalanceInfoListener
    {
        void onResult(BalanceProvider.BalanceInfo balanceInfo);
    }

    /**
     * onBeforeUpdateToken runs before the new token is written and onSuccess after, so the first
     * still sees the old token in the settings.
     */
    public interface FinishAuthListener
    {
        void onBeforeUpdateToken();
        void onSuccess();
        /** True when the listener has dealt with the error; else it is shown. */
        boolean onError(int errorType);
    }

    public interface StartAuthListener
    {
        void onTooOftenSmsQuery();
        /** True when the listener has told the user; else the default message is shown. */
        boolean onSuccess();
    }

    public interface ServerTimeListener
    {
        void onResult(Date serverTime);
    }

    public interface OrdersListener
    {
        /** The orders, or null when they could not be got. */
        void onResult(List<Order> orders);
    }

    /**
     * Asks for an SMS code for the phone in the settings, unless the last request is too recent.
     */
    public static void startAuth(final Activity activity, final StartAuthListener listener)
    {
        // showMessage is false here because the listener's onTooOftenSmsQuery reports the wait
        // instead, and no request is sent.
        if (!checkRequestSmsTime(activity, false))
        {
            listener.onTooOftenSmsQuery();
            return;
        }
        final SettingsProvider settingsProvider = new SettingsProvider(activity);
        // The phone number comes from the settings, so it must be saved there before startAuth is
        // called.
        JSONObject params = makeParams(ApiConst.PHONE_PARAM, settingsProvider.getPhone());
        ApiCaller.callTaxiApi(activity, POST, START_AUTH_COMMAND, params, new ApiCaller.ResultListener()
        {
            @Override
            public void onResult(int resultCode, JSONObject jObject)
            {
                // The request time is stored only on success, so a failed request does not start
                // the wait.
                if (resultCode == 0)
                {
                    settingsProvider.setLastSmsRequestTime(System.currentTimeMillis());
                    if (!listener.onSuccess())
                        MessageProvider.showMessage(activity, R.string.codeRequestedSuccessfully);
                }
                else
                {
                    // On an error the listener is not called, and MessageProvider shows the error
                    // instead.
                    MessageProvider.showError(activity, resultCode, jObject);
                }
            }
        });
    }

    /**
     * Sends the SMS code; on success the auth token is stored.
     */
    public static void finishAuth(final Activity activity, String code, final FinishAuthListener listener)
    {
        final SettingsProvider settingsProvider = new SettingsProvider(activity);
        JSONObject params = makeParams(ApiConst.PHONE_PARAM, settingsProvider.getPhone(), ApiConst.CODE_PARAM, code);
        ApiCaller.callTaxiApi(activity, POST, FINISH_AUTH_COMMAND, params, new ApiCaller.ResultListener()
        {
            @Override
            public void onResult(int resultCode, JSONObject jObject)
            {
                // On success the token is taken from the reply's data object. On failure the
                // listener's onError decides whether MessageProvider still shows the error.
                if (resultCode == 0)
                {
                    listener.onBeforeUpdateToken();
                    settingsProvider.setAuthToken(jObject.optJSONObject(ApiConst.DATA_OBJECT).optString(ApiConst.AUTH_TOKEN_FIELD));
                    listener.onSuccess();
                }
                else if (!listener.onError(resultCode))
                {
                    MessageProvider.showError(activity, resultCode, jObject);
                }
            }
        });
    }

    /**
     * True when a new SMS code may be asked for, i.e. the wait since the last request is over.
     */
    public static boolean checkRequestSmsTime(Activity activity, boolean showMessage)
    {
        // Allowed once the remaining wait is zero or negative. For example, a request sent 45 000
        // ms ago leaves a wait of 15 000 ms, so the result is false.
        boolean result = getRequestSmsWait(activity) <= 0;
        if (!result && showMessage)
            MessageProvider.showMessage(activity, R.string.requestSmsTooEarlyMessage);
        return result;
    }

    /**
     * The time left until a new SMS code may be asked for, as text; null once the wait is over.
     */
    public static String getRequestSmsTimeString(Activity activity)
    {
        // Shares getRequestSmsWait with checkRequestSmsTime, so the text and the check always
        // agree on when the wait ends.
        long wait = getRequestSmsWait(activity);
        if (wait <= 0)
            return null;
        // Rounds up to whole seconds so a last fraction still shows as one second. For example, 61
        // 500 ms gives 62 s, which the format receives as 1 minute and 2 seconds.
        long seconds = (wait + 999) / 1000;
        return activity.getString(R.string.requestSmsTimeFormat, seconds / 60, seconds % 60);
    }

    private static long getRequestSmsWait(Context context)
    {
        long lastRequestTime = new SettingsProvider(context).getLastSmsRequestTime();
        // The last request time plus 60 000 ms, minus now. The value is positive while the wait
        // lasts.
        return lastRequestTime + REQUEST_SMS_INTERVAL - System.currentTimeMillis();
    }

    public static void getServerTime(Context context, final ServerTimeListener listener)
    {
        // Sends no parameters.
        ApiCaller.callTaxiApi(context, GET, SERVER_TIME_COMMAND, null, new ApiCaller.ResultListener()
        {
            @Override
            public void onResult(int resultCode, JSONObject jObject)
            {
                // The listener is called only when the reply parses. A JSON or date error is
                // logged and the listener gets nothing.
                if (resultCode == 0)
                {
                    try
                    {
                        String serverTime = jObject.getJSONObject(ApiConst.DATA_OBJECT).getString(ApiConst.SERVER_TIME_FIELD);
                        // SimpleDateFormat with only a pattern uses the device's default locale
                        // and time zone.
                        listener.onResult(new SimpleDateFormat(ApiConst.DATE_TIME_FORMAT).parse(serverTime));
                    }
                    catch (JSONException | ParseException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Streets and points of interest whose names match the text; the listener gets null when they
     * could not be got.
     */
    public static void getStreetsAndPOIFromTM(Context context, String text, final GeoUtils.SuggestItemListener<DbAndTMAddresses.AddressItem> listener)
    {
        // The typed text is sent as a fragment of an address to match.
        JSONObject params = makeParams(ApiConst.ADDRESS_PART_PARAM, text);
        ApiCaller.callTaxiApi(context, GET, ADDRESSES_COMMAND, params, new ApiCaller.ResultListener()
        {
            @Override
            public void onResult(int resultCode, JSONObject jObject)
            {
                // Stays null when the call fails, so the listener gets null rather than an empty
                // list.
                List<DbAndTMAddresses.AddressItem> result = null;
                if (resultCode == 0)
                {
                    try
                    {
                        // The list is built inside the try block. A JSON error partway through
                        // (set at 481) discards the partial results and sends null.
                        result = new ArrayList<DbAndTMAddresses.AddressItem>();
                        JSONArray addresses = jObject.getJSONObject(ApiConst.DATA_OBJECT).getJSONArray(ApiConst.ADDRESSES_ARRAY);
                        for (int i = 0; i < addresses.length(); i++)
                        {
                            JSONObject address = addresses.getJSONObject(i);
                            String city = address.optString(ApiConst.ADDRESS_CITY_FIELD, null);
                            // An entry of the POI kind carries a name and coordinates. Any other
                            // kind is read as a street with only a name and a city.
                            if (ApiConst.ADDRESS_KIND_POI.equals(address.getString(ApiConst.ADDRESS_KIND_FIELD)))
                                result.add(new DbAndTMAddresses.POI(address.getString(ApiConst.ADDRESS_POINT_FIELD), city,
                                        address.getDouble(ApiConst.LATITUDE_FIELD), address.getDouble(ApiConst.LONGITUDE_FIELD)));
                            else
                                result.add(new DbAndTMAddresses.Street(address.getString(ApiConst.ADDRESS_STREET_FIELD), city));
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        result = null;
                    }
                }
                listener.onResult(result);
            }
        });
    }

    /**
     * Houses of the street; the listener gets null when they could not be got.
     */
    public static void getHousesFromTM(Context context, final DbAndTMAddresses.Street street, final GeoUtils.SuggestItemListener<DbAndTMAddresses.AddressItem> listener)
    {
        // Both the street name and its city are sent, to single out the street.
        JSONObject params = makeParams(ApiConst.STREET_FIELD, street.getName(), ApiConst.ADDRESS_CITY_FIELD, street.getCity());
        ApiCaller.callTaxiApi(context, GET, HOUSES_COMMAND, params, new ApiCaller.ResultListener()
        {
            @Override
            public void onResult(int resultCode, JSONObject jObject)
            {
                List<DbAndTMAddresses.AddressItem> result = null;
                if (resultCode == 0)
                {
                    try
                    {
                        result = new ArrayList<DbAndTMAddresses.AddressItem>();
                        JSONArray addresses = jObject.getJSONObject(ApiConst.DATA_OBJECT).getJSONArray(ApiConst.ADDRESSES_ARRAY);
                        for (int i = 0; i < addresses.length(); i++)
                        {
                            JSONObject address = addresses.getJSONObject(i);
                            // Each house keeps a reference to the street it was asked for, plus
                            // its own city and coordinates.
                            result.add(new DbAndTMAddresses.House(address.getString(ApiConst.HOUSE_FIELD), street,
                                    address.optString(ApiConst.ADDRESS_CITY_FIELD, null),
                                    address.getDouble(ApiConst.LATITUDE_FIELD), address.getDouble(ApiConst.LONGITUDE_FIELD)));
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        result = null;
                    }
                }
                listener.onResult(result);
            }
        });
    }

    /**
     * Geocodes the text with the Yandex geocoder; the listener gets the usable results, or null
     * when there is no answer.
     */
    public static void reverseGeoCodeWithYandex(Context context, String text, GeoUtils.SuggestItemListener<SuggestItem> listener)
    {
        try
        {
            // The text is URL-encoded as UTF-8 and inserted into the geocoder_url string resource.
            // The task then fetches and parses the answer in the background.
            new YandexGeoCodeTask(context, listener).execute(
                    String.format(context.getString(R.string.geocoder_url), URLEncoder.encode(text, HTTP.UTF_8)));
        }
        catch (IOException e)
        {
            // URLEncoder.encode can throw UnsupportedEncodingException, a subclass of IOException.
            // In that case no request is made and the listener gets null at once.
            e.printStackTrace();
            listener.onResult(null);
        }
    }

    public static void sendFeedback(Context context, int orderId, int rating)
    {
        JSONObject params = makeParams(ApiConst.ORDER_ID_PARAM, orderId, ApiConst.RATING_PARAM, rating);
        // The reply is ignored, so the caller never learns whether the rating arrived.
        ApiCaller.callTaxiApi(context, POST, FEEDBACK_COMMAND, params, new ApiCaller.ResultListener()
        {
            @Override
            public void onResult(int resultCode, JSONObject jObject)
            {
            }
        });
    }

    public static void getOrders(final Context context, final OrdersListener listener)
    {
        ApiCaller.callTaxiApi(context, GET, ORDERS_COMMAND, null, new ApiCaller.ResultListener()
        {
            @Override
            public void onResult(int resultCode, JSONObject jObject)
            {
                // The same pattern as the address calls: null on a failed call or on a JSON error,
                // otherwise one Order per array entry.
                List<Order> orders = null;
                if (resultCode == 0)
                {
                    try
                    {
                        orders = new ArrayList<Order>();
                        JSONArray ordersArray = jObject.getJSONObject(ApiConst.DATA_OBJECT).getJSONArray(ApiConst.ORDERS_ARRAY);
                        for (int i = 0; i < ordersArray.length(); i++)
                        {
                            // Each Order is created with the context and then fills itself from
                            // its JSON entry.
                            Order order = new Order(context);
                            order.fromJSON(ordersArray.getJSONObject(i));
                            orders.add(order);
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        orders = null;
                    }
                }
                listener.onResult(orders);
            }
        });
    }

    public static void createOrder(Activity activity, Order order, ApiCaller.ResultListener listener)
    {
        // The order's own JSON is the request body, and the caller's listener gets the raw reply.
        ApiCaller.callTaxiApi(activity, POST, CREATE_ORDER_COMMAND, order.toJSON(), listener);
    }

    /**
     * Settles the bill of the order with its cash and bonus split.
     */
    public static void checkout(Activity activity, Order order, ApiCaller.ResultListener listener)
    {
        // The bonus and cash amounts are read from the order's statistics, so those must be filled
        // in before checkout is called.
        OrderStatistics.TaxDetailsInfo taxDetails = order.getStatistics().getTaxDetails();
        JSONObject params = makeParams(ApiConst.ORDER_ID_PARAM, order.getId(), ApiConst.BONUS_TAX_FIELD, taxDetails.getBonus(), ApiConst.CASH_TAX_FIELD, taxDetails.getCash());
        ApiCaller.callTaxiApi(activity, POST, CHECKOUT_COMMAND, params, listener);
    }

    public static void getClientInfo(Context context, ApiCaller.ResultListener listener)
    {
        // Returns the raw reply. BalanceProvider and CrewCache both read their bonus data from it.
        ApiCaller.callTaxiApi(context, GET, CLIENT_INFO_COMMAND, null, listener);
    }

    /**
     * A call's parameters from pairs of name and value.
     */
    private static JSONObject makeParams(Object... namesAndValues)
    {
        // Arguments alternate between a String name at even indexes and its value at the next
        // index. For example, (PHONE_PARAM, phone) gives one key. A null value leaves the key out.
        // A JSON error is logged and the pairs written so far are returned.
        JSONObject params = new JSONObject();
        try
        {
            for (int i = 0; i < namesAndValues.length; i += 2)
                params.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Background fetch and parse of the Yandex geocoder answer. Its results are always GeoInfo
     * items.
     */
    private static class YandexGeoCodeTask extends ApiCaller.ApiTask<List<SuggestItem>, GeoUtils.SuggestItemListener<SuggestItem>>
    {
        private static final String LOCALITY_KIND = "locality";

        private Context mContext;

        public YandexGeoCodeTask(Context context, GeoUtils.SuggestItemListener<SuggestItem> listener)
        {
            // The timeout comes from the check_connection_timeout integer resource.
            super(context, listener, false, false, context.getResources().getInteger(R.integer.check_connection_timeout));
            mContext = context;
        }

        @Override
        protected List<SuggestItem> internalDoInBackground(String uri) throws URISyntaxException, IOException, JSONException
        {
            // The HTTP client uses the task's mTimeout, and the body is decoded as UTF-8.
            HttpResponse response = HttpUtils.getNewHttpClient(mTimeout).execute(new HttpGet(uri));
            JSONObject answer = new JSONObject(EntityUtils.toString(response.getEntity(), HTTP.UTF_8));
            // Follows the nesting response, GeoObjectCollection, featureMember. Any missing level
            // throws JSONException.
            JSONArray members = answer.getJSONObject("response").getJSONObject("GeoObjectCollection").getJSONArray("featureMember");

            List<SuggestItem> result = new ArrayList<SuggestItem>();
            for (int i = 0; i < members.length(); i++)
            {
                JSONObject geoObject = members.getJSONObject(i).getJSONObject("GeoObject");
                JSONObject metaData = geoObject.getJSONObject("metaDataProperty").getJSONObject("GeocoderMetaData");
                String kind = metaData.getString(GeoInfo.KIND_FIELD);
                String precision = metaData.getString(GeoInfo.PRECISION_FIELD);
                // A member is kept only when its precision is allowed, its kind is allowed and its
                // kind is not in the disabled list. Otherwise it is skipped.
                if (!Arrays.asList(ApiConst.ALLOWED_YANDEX_GEO_PRECISIONS).contains(precision)
                        || !Arrays.asList(ApiConst.ALLOWED_YANDEX_GEO_KINDS).contains(kind)
                        || Arrays.asList(ApiConst.DISABLED_FOR_CITY_YANDEX_GEO_KINDS).contains(kind))
                    continue;

                String city = null;
                String street = null;
                String house = null;
                JSONArray components = metaData.getJSONObject("Address").getJSONArray("Components");
                // When a component kind appears more than once, the last one wins. Components of
                // other kinds are ignored, so any of city, street and house may stay null.
                for (int j = 0; j < components.length(); j++)
                {
                    JSONObject component = components.getJSONObject(j);
                    String componentKind = component.getString(GeoInfo.KIND_FIELD);
                    if (LOCALITY_KIND.equals(componentKind))
                        city = component.getString(ApiConst.NAME_FIELD);
                    else if (GeoInfo.STREET_KIND.equals(componentKind))
                        street = component.getString(ApiConst.NAME_FIELD);
                    else if (GeoInfo.HOUSE_KIND.equals(componentKind))
                        house = component.getString(ApiConst.NAME_FIELD);
                }
                // "pos" is "longitude latitude".
                String[] position = geoObject.getJSONObject("Point").getString("pos").split(" ");
                // The full geocoder text is stored. toString shows it, and getCity falls back to
                // it.
                GeoInfo geoInfo = new GeoInfo(mContext, city, street, house, metaData.getString(GeoInfo.TEXT_FIELD),
                        new GeoUtils.CommonGeoPoint(Double.parseDouble(position[1]), Double.parseDouble(position[0])));
                // Kind and precision are kept so getType and isMaximalPrecision work on these
                // results.
                geoInfo.mKind = kind;
                geoInfo.mPrecision = precision;
                result.add(geoInfo);
            }
            return result;
        }

        @Override
        protected void callResultListener(List<SuggestItem> result)
        {
            // The list may be empty when every member was filtered out.
            mResultListener.onResult(result);
        }
    }
}
