/*
 * Holds the current taxi service's settings as one JSON object in a static field and answers typed
 * queries on it. load() asks the taxi API for the settings command. A good answer replaces the
 * object and is stored in SharedPreferences under the current program key from
 * ServiceListProvider. A network error falls back to that stored copy. Every getter reads through
 * getSettings(), so before any load it sees an empty object and returns its default; GeoCoding
 * turns the geocoding field into a source and two flags for local data and Yandex.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.api.ApiCaller;
import ru.zenrenix.tmtaxicaller.api.ApiConst;

/**
 * Settings of the current taxi service. Until they are loaded every getter gives its default.
 */
public class Customization
{
    private static final String PREFERENCES_NAME = "customization";
    private static final String SETTINGS_COMMAND = "settings";
    private static final String SERVICE_STATUS_FIELD = "service_status";
    private static final String PRIOR_TO_CURRENT_BEFORE_MINUTES_FIELD = "prior_to_current_before_minutes";
    private static final String SHOW_USE_BONUS_HINT_FIELD = "show_use_bonus_hint";
    private static final String MAP_ENABLED_FIELD = "map_enabled";
    private static final String MAP_TYPE_FIELD = "map_type";
    private static final String CUSTOM_MAP_SOURCE_FIELD = "custom_map_source";
    private static final String GEOCODING_FIELD = "geocoding";
    private static final String USE_CITY_FOR_GEOCODING_FIELD = "use_city_for_geocoding";
    private static final String PRIORITY_CITIES_ARRAY = "priority_cities";
    private static final String MIN_CHARS_FOR_SEARCH_FIELD = "min_chars_for_search";
    private static final String MAX_SEARCHED_ITEMS_COUNT_FIELD = "max_searched_items_count";
    private static final String CURRENCY_FORMAT_FIELD = "currency_format";
    private static final String FLOAT_FORMAT_FIELD = "float_format";
    private static final String DEFAULT_FORMAT = "%.2f";

    /**
     * Shared by all callers and replaced as a whole by load(); volatile so a thread reading it
     * sees the object set by another thread's callback. Null means nothing has been loaded yet.
     */
    private static volatile JSONObject mSettings = null;

    /**
     * Fetches the settings of the current service and keeps a copy of them per program key. With no
     * answer the kept copy is used (onSuccess(true)); with none kept, onError().
     */
    public static void load(final Context context, final LoadListener listener)
    {
        ApiCaller.callTaxiApi(context, "GET", SETTINGS_COMMAND, null, new ApiCaller.ResultListener()
        {
            @Override
            public void onResult(int resultCode, JSONObject jObject)
            {
                SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                // The key is read when the answer arrives, so the copy is filed under whichever
                // service is current at that moment.
                String programKey = ServiceListProvider.instance().getLastProgramKey();
                // Only a network error uses the stored copy; an answer carrying an error code goes
                // to the else branch instead.
                if (resultCode == ApiConst.NETWORK_ERROR)
                {
                    String copy = preferences.getString(programKey, null);
                    // A stored copy that is not valid JSON is reported like a missing one, through
                    // onError().
                    try
                    {
                        if (copy != null)
                        {
                            mSettings = new JSONObject(copy);
                            listener.onSuccess(true);
                            return;
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    listener.onError();
                }
                else
                {
                    JSONObject settings = jObject.optJSONObject(ApiConst.DATA_OBJECT);
                    // Any answer other than a network error ends in onSuccess(false); only code 0
                    // with a data object replaces mSettings and the stored copy, otherwise the
                    // settings held before stay in place.
                    if (resultCode == 0 && settings != null)
                    {
                        mSettings = settings;
                        preferences.edit().putString(programKey, settings.toString()).apply();
                    }
                    listener.onSuccess(false);
                }
            }
        });
    }

    public static boolean isLoaded()
    {
        return mSettings != null;
    }

    private static JSONObject getSettings()
    {
        // Read once into a local so the null check and the returned object are the same one, even
        // if load() swaps the field in between.
        JSONObject settings = mSettings;
        return settings != null ? settings : new JSONObject();
    }

    public static ServiceStatus getServiceStatus()
    {
        // valueOf throws IllegalArgumentException for a name that is not a ServiceStatus constant;
        // the match is case-sensitive, so "OK" works and "ok" throws.
        return ServiceStatus.valueOf(getSettings().optString(SERVICE_STATUS_FIELD, ServiceStatus.OK.name()));
    }

    public static int getRequiredAppVersion()
    {
        return getSettings().optInt(ApiConst.VERSION_FIELD, 0);
    }

    public static boolean canUseStops()
    {
        return getSettings().optBoolean(ApiConst.USE_STOPS_FIELD, false);
    }

    public static boolean canUsePreliminaryOrders()
    {
        return getSettings().optBoolean(ApiConst.USE_PRELIMINARY_ORDERS, false);
    }

    public static int getPriorToCurrentBeforeMinutes()
    {
        return getSettings().optInt(PRIOR_TO_CURRENT_BEFORE_MINUTES_FIELD, 0);
    }

    public static boolean needShowUseBonusHint()
    {
        return getSettings().optBoolean(SHOW_USE_BONUS_HINT_FIELD, false);
    }

    public static boolean isMapEnabled()
    {
        return getSettings().optBoolean(MAP_ENABLED_FIELD, false);
    }

    public static MapType getMapType()
    {
        // Same rule as the service status: the name must match a MapType constant exactly, e.g.
        // "TwoGis", or valueOf throws.
        return MapType.valueOf(getSettings().optString(MAP_TYPE_FIELD, MapType.Osm.name()));
    }

    public static String getCustomMapSource()
    {
        return getSettings().optString(CUSTOM_MAP_SOURCE_FIELD, "");
    }

    public static boolean useCityForGeoCoding()
    {
        return getSettings().optBoolean(USE_CITY_FOR_GEOCODING_FIELD, false);
    }

    public static List<String> getPriorityCityList()
    {
        List<String> result = new ArrayList<String>();
        // A missing array gives an empty list; each entry is taken as text by optString, so a
        // number 5 becomes "5".
        JSONArray cities = getSettings().optJSONArray(PRIORITY_CITIES_ARRAY);
        if (cities != null)
        {
            for (int i = 0; i < cities.length(); i++)
                result.add(cities.optString(i));
        }
        return result;
    }

    /**
     * Defaults when unset: 3 typed characters before a search starts, and at most 20 results.
     */
    public static int getMinCharsForSearch()
    {
        return getSettings().optInt(MIN_CHARS_FOR_SEARCH_FIELD, 3);
    }

    public static int getMaxSearchedItemsCount()
    {
        return getSettings().optInt(MAX_SEARCHED_ITEMS_COUNT_FIELD, 20);
    }

    public static String getCurrencyFormat()
    {
        // Both formats default to "%.2f", a float with two decimal places.
        return getSettings().optString(CURRENCY_FORMAT_FIELD, DEFAULT_FORMAT);
    }

    public static String getFloatFormat()
    {
        return getSettings().optString(FLOAT_FORMAT_FIELD, DEFAULT_FORMAT);
    }

    /**
     * Called once per load(): onSuccess(true) when the stored copy was used, onSuccess(false)
     * after any answer from the server, and onError() on a network error with no usable copy.
     */
    public interface LoadListener
    {
        void onSuccess(boolean loadedFromCache);
        void onError();
    }

    public enum ServiceStatus { OK, Disabled }

    public enum MapType { Osm, Yandex, YandexPeople, TwoGis, Custom }

    public static class GeoCoding
    {
        public enum Source { Yandex, Local, ZenreNix, LocalThanYandex, ZenreNixThanYandex, LocalAndYandex, ZenreNixAndYandex }

        public static Source getSource()
        {
            // Defaults to Local when unset; a name that is not a Source constant makes valueOf
            // throw.
            return Source.valueOf(getSettings().optString(GEOCODING_FIELD, Source.Local.name()));
        }

        public static boolean useLocal()
        {
            Source source = getSource();
            // Local data is used for Local and for the two mixed sources that name Local; the
            // ZenreNix sources do not count here.
            return source == Source.Local || source == Source.LocalThanYandex || source == Source.LocalAndYandex;
        }

        public static boolean useYandex()
        {
            // Yandex is used by every source except Local and ZenreNix, so LocalThanYandex makes
            // both useLocal() and useYandex() true. getSource() is called twice, and each call
            // reads the settings current at that moment.
            return getSource() != Source.Local && getSource() != Source.ZenreNix;
        }
    }
}
