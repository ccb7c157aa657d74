/*
 * Keeps the process-wide list of the group's taxi services and cities, and the key of the current
 * service. getCurrentService() fetches the list from the web platform, parses it and picks a
 * service. It stores that service's key both in memory and through SettingsProvider.
 * initializeTaxiService() instead restores key and city from storage without a request.
 * Customization.load() reads getLastProgramKey() to know which service it asks; ServiceInfo loads
 * its icon on a background thread, and CityInfo tests whether a point lies in a city.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiCaller;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.api.HttpUtils;
import ru.zenrenix.tmtaxicaller.api.WebPlatformApi;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;

/**
 * The taxi services and cities of the app's group, and which service is the current one: its key
 * (the last program key) goes with every taxi API call.
 */
public class ServiceListProvider
{
    private static final String SERVICES_ARRAY = "services";
    private static final String CITIES_ARRAY = "cities";
    private static final String KEY_FIELD = "key";
    private static final String ICON_EXTENSION = ".png";

    private static ServiceListProvider mInstance;

    /**
     * Replaced as whole lists by selectService, never edited in place here; both start empty, so
     * queries before a load see no services.
     */
    private List<ServiceInfo> mServices = new ArrayList<ServiceInfo>();
    private List<CityInfo> mCities = new ArrayList<CityInfo>();
    /**
     * Null until initializeTaxiService or setSelectedService runs.
     */
    private String mLastProgramKey;
    /**
     * Null means no city filter, and getServicesOfSelectedCity then returns every service.
     */
    private String mSelectedCity;

    public static synchronized ServiceListProvider instance()
    {
        if (mInstance == null)
            mInstance = new ServiceListProvider();
        return mInstance;
    }

    /**
     * Loads the group's service list and picks the current service: the last key when useLastKey
     * and the list has it, else the first service of the selected city, else the first service.
     */
    public void getCurrentService(final Context context, final ProgramKeyListener listener, final boolean useLastKey)
    {
        // The same timeout serves this request and, through ServiceInfo, each icon download.
        final int timeout = context.getResources().getInteger(R.integer.check_connection_timeout);
        WebPlatformApi.getVirtualServiceList(context, context.getString(R.string.group_key), timeout, new ApiCaller.ResultListener()
        {
            @Override
            public void onResult(int resultCode, JSONObject jObject)
            {
                if (resultCode == ApiConst.NETWORK_ERROR)
                {
                    listener.onError(ErrorType.ConnectionError);
                    return;
                }
                ServiceInfo service = null;
                // A status other than 200, a JSON error in the list, or an empty service list all
                // end as DataIntegrityError.
                if (resultCode == HttpStatus.SC_OK)
                {
                    try
                    {
                        service = selectService(context, jObject, useLastKey, timeout);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                if (service == null)
                {
                    listener.onError(ErrorType.DataIntegrityError);
                }
                else
                {
                    // The key is saved before the listener is told, so the listener can already
                    // read it from getLastProgramKey().
                    setSelectedService(context, service.getKey());
                    listener.onSuccess(service.getKey());
                }
            }
        });
    }

    private ServiceInfo selectService(Context context, JSONObject jObject, boolean useLastKey, int timeout) throws JSONException
    {
        String iconsPath = jObject.getString(ApiConst.ICONS_PATH_FIELD);
        List<ServiceInfo> services = new ArrayList<ServiceInfo>();
        // Both lists are fully parsed into locals first, so a missing field in any entry throws
        // before mServices and mCities are touched.
        JSONArray servicesArray = jObject.getJSONArray(SERVICES_ARRAY);
        for (int i = 0; i < servicesArray.length(); i++)
            services.add(new ServiceInfo(servicesArray.getJSONObject(i), iconsPath, timeout));
        List<CityInfo> cities = new ArrayList<CityInfo>();
        JSONArray citiesArray = jObject.getJSONArray(CITIES_ARRAY);
        for (int i = 0; i < citiesArray.length(); i++)
            cities.add(new CityInfo(citiesArray.getJSONObject(i)));

        // An empty service list returns null and keeps the previously loaded lists.
        if (services.isEmpty())
            return null;
        mServices = services;
        mCities = cities;

        SettingsProvider settingsProvider = new SettingsProvider(context);
        // Reads the stored city so the choice below and later filtering use the saved filter.
        mSelectedCity = settingsProvider.getSelectedCity();
        // Example: the stored key "b" is not among the services [a in city X, c in city Z], and
        // city X is selected. findService gives null, so the first service of X, a, is chosen.
        // With useLastKey false the stored key is ignored.
        ServiceInfo service = useLastKey ? findService(settingsProvider.getLastProgramKey()) : null;
        if (service == null && !getServicesOfSelectedCity().isEmpty())
            service = getServicesOfSelectedCity().get(0);
        if (service == null)
            service = mServices.get(0);
        return service;
    }

    private ServiceInfo findService(String key)
    {
        // Linear search by exact key; keys come from getString and are never null, so a null key
        // matches nothing.
        for (ServiceInfo service : mServices)
        {
            if (service.getKey().equals(key))
                return service;
        }
        return null;
    }

    public String getLastProgramKey()
    {
        return mLastProgramKey;
    }

    /**
     * The loaded service whose key is the current one, or null.
     */
    public ServiceInfo getSelectedService()
    {
        // Null before any list is loaded, or when the current key is not among the loaded
        // services, e.g. after initializeTaxiService restored a key but no list has been fetched.
        return findService(mLastProgramKey);
    }

    public String getSelectedCity()
    {
        return mSelectedCity;
    }

    public List<CityInfo> getCities()
    {
        // Returns the held list itself, not a copy; the next load replaces it rather than changing
        // it.
        return mCities;
    }

    /**
     * All services while no city is selected.
     */
    public List<ServiceInfo> getServicesOfSelectedCity()
    {
        List<ServiceInfo> result = new ArrayList<ServiceInfo>();
        for (ServiceInfo service : mServices)
        {
            // A service matches when its cities array holds the selected name exactly.
            if (mSelectedCity == null || service.getCitiesForShow().contains(mSelectedCity))
                result.add(service);
        }
        return result;
    }

    public void setSelectedCity(Context context, String city)
    {
        // Memory and storage are updated together, so a later initializeTaxiService restores the
        // same choice.
        mSelectedCity = city;
        new SettingsProvider(context).setSelectedCity(city);
    }

    public void setSelectedService(Context context, String serviceKey)
    {
        mLastProgramKey = serviceKey;
        new SettingsProvider(context).setLastProgramKey(serviceKey);
    }

    public static void initializeTaxiService(Context context)
    {
        SettingsProvider settingsProvider = new SettingsProvider(context);
        // Restores the key and city without a request, e.g. when the process starts before any
        // list is fetched; the service and city lists are left as they are.
        instance().mLastProgramKey = settingsProvider.getLastProgramKey();
        instance().mSelectedCity = settingsProvider.getSelectedCity();
    }

    public static void initializeTaxiServiceIfNeeded(Context context)
    {
        // Runs only when no key is held; if storage has none either, the key stays null and the
        // next call tries again.
        if (instance().mLastProgramKey == null)
            initializeTaxiService(context);
    }

    public interface ProgramKeyListener
    {
        void onSuccess(String programKey);
        void onError(ErrorType errorType);
    }

    public interface LoadIconListener
    {
        void onLoad();
    }

    public enum ErrorType { ConnectionError, DataIntegrityError }

    /**
     * One service entry; key, name and cities are read with getString and getJSONArray, so a
     * missing one throws JSONException in the constructor.
     */
    public static class ServiceInfo
    {
        private String mKey;
        private String mName;
        private List<String> mCities = new ArrayList<String>();
        private String mIconUrl;
        private int mTimeout;
        private Bitmap mIcon;
        private boolean mIconRequested = false;
        private LoadIconListener mListener;

        private ServiceInfo(JSONObject json, String iconsPath, int timeout) throws JSONException
        {
            mKey = json.getString(KEY_FIELD);
            mName = json.getString(ApiConst.NAME_FIELD);
            JSONArray cities = json.getJSONArray(CITIES_ARRAY);
            for (int i = 0; i < cities.length(); i++)
                mCities.add(cities.getString(i));
            // The parts are joined as given, e.g. iconsPath "icons/" and key "abc" give
            // "icons/abc.png"; no separator is added.
            mIconUrl = iconsPath + mKey + ICON_EXTENSION;
            mTimeout = timeout;
        }

        public String getKey()
        {
            return mKey;
        }

        public String getName()
        {
            return mName;
        }

        public List<String> getCitiesForShow()
        {
            return mCities;
        }

        /**
         * Null until the icon has been loaded; the first call starts loading it in the background
         * and the listener set is told once it is there.
         */
        public synchronized Bitmap getIcon()
        {
            // mIconRequested is set once and never reset, so after a failed download or an
            // undecodable image mIcon stays null and no new load starts.
            if (!mIconRequested)
            {
                mIconRequested = true;
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The download runs on this new thread; loadIcon takes the lock only to
                        // publish the result, so getIcon does not wait on the network.
                        loadIcon();
                    }
                }).start();
            }
            return mIcon;
        }

        public synchronized void setListener(LoadIconListener listener)
        {
            mListener = listener;
        }

        private void loadIcon()
        {
            try
            {
                HttpResponse response = HttpUtils.getNewHttpClient(mTimeout).execute(new HttpGet(mIconUrl));
                Bitmap icon = BitmapFactory.decodeStream(response.getEntity().getContent());
                synchronized (this)
                {
                    mIcon = icon;
                    // The listener runs on the loader thread with the lock held, and only for a
                    // decoded icon. A listener set after this point is not called; getIcon then
                    // returns the icon.
                    if (mIcon != null && mListener != null)
                        mListener.onLoad();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    public static class CityInfo
    {
        private String mName;
        private double mLatitude;
        private double mLongitude;
        /**
         * Radius in km, read from the distance field.
         */
        private double mRadius;

        private CityInfo(JSONObject json) throws JSONException
        {
            mName = json.getString(ApiConst.NAME_FIELD);
            mLatitude = json.getDouble(ApiConst.LATITUDE_FIELD);
            mLongitude = json.getDouble(ApiConst.LONGITUDE_FIELD);
            mRadius = json.getDouble(ApiConst.DISTANCE_FIELD);
        }

        public String getName()
        {
            return mName;
        }

        public double getLatitude()
        {
            return mLatitude;
        }

        public double getLongitude()
        {
            return mLongitude;
        }

        @Override
        public String toString()
        {
            return mName;
        }

        /**
         * True when the point lies within the city's radius (km) of its centre. getDistanceInKm gives
         * NaN for a point at the centre itself, which counts as within.
         */
        public boolean isWithin(double latitude, double longitude)
        {
            // With a radius of 10, a distance of 9.5 or exactly 10 gives true and 10.1 gives
            // false.
            return !(GeoUtils.getDistanceInKm(mLatitude, mLongitude, latitude, longitude) > mRadius);
        }
    }
}
