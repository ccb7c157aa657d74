/*
 * Geometry and ordering helpers for addresses. They compute the great-circle distance in
 * kilometers between degree coordinates and an approximate box of offsets around a point, format a
 * street, house and city into one address line, and sort suggestion and address lists in place.
 * Suggestions are ranked by a priority city list, then by address type, then by text. That list
 * and the city-in-address flag are read lazily from Customization and cached in static fields. The
 * point (0, 0) stands for an undefined location.
 */
package ru.zenrenix.tmtaxicaller.utils;

import android.content.Context;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public class GeoUtils
{
    /**
     * Both values are used as a radius in meters: 2π times the value over 360 gives meters per
     * degree. The polar one is used along a meridian and the equator one along a parallel, which
     * getOffsets scales by the cosine of latitude.
     */
    private static final double polar_circumference = 6356800.0;
    private static final double equator_circumference = 6371000.0;
    /**
     * Degrees of latitude per meter, about 9.01e-6, so 1000 m is about 0.009 degrees.
     */
    private static final double deg_lat_per_m = 1 / (2 * Math.PI * polar_circumference / 360);
    /**
     * Read from Customization on first use by checkUseCityForGeoCoding and kept for the life of
     * the class; null means not read yet.
     */
    private static Boolean mUseCityForGeoCoding = null;

    public static final double METERS_IN_KM = 1000;
    /**
     * Comparator results built from this are 10000 for the city-priority tier and 1000 for the
     * address-type tier; Collections.sort uses only their sign.
     */
    private static final int	DIFFERENT_DISTANCE_COEFFICIENT = 1000;
    /**
     * Radius in kilometers, which is what makes getDistanceInKm return kilometers.
     */
    private static final double EARTH_RADIUS = 6378.137;

    /**
     * Uppercased priority city names, built once by checkClityList; a city's index in it is its
     * rank, and a lower index sorts first.
     */
    private static List<String> mPriorityCityList = null;

    private static double toRadians(double valueInDegrees)
    {
        return valueInDegrees * Math.PI / 180;
    }

    /**
     * A latitude/longitude pair in degrees; the point (0, 0) is treated as unset both by isDefined
     * and by GeoUtils.isEmpty.
     */
    public static class CommonGeoPoint {
        public static final String LONGITUDE_FIELD = "longitude";
        public static final String LATITUDE_FIELD = "latitude";

        private double mLatitude;
        private double mLongitude;

        public boolean isDefined()
        {
            return mLatitude != 0.0 || mLongitude != 0.0;
        }

        public CommonGeoPoint(double latitude, double longitude)
        {
            mLatitude = latitude;
            mLongitude = longitude;
        }

        public double getLatitude(){
            return mLatitude;
        }

        public double getLongitude(){
            return mLongitude;
        }

        /**
         * If org.json rejects a value (it throws for NaN or infinite doubles), the exception is
         * printed and the object is returned with whatever fields were already put.
         */
        public JSONObject toJSON()
        {
            JSONObject json = new JSONObject();
            try
            {
                json.put(LATITUDE_FIELD, mLatitude);
                json.put(LONGITUDE_FIELD, mLongitude);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return json;
        }
    }

    public static double getDistanceInKm(CommonGeoPoint geoPoint1, CommonGeoPoint geoPoint2)
    {
        return getDistanceInKm(geoPoint1.getLatitude(), geoPoint1.getLongitude(), geoPoint2.getLatitude(), geoPoint2.getLongitude());
    }
    /**
     * Возвращяет расстояние в километрах между двумя точками в градусах.
     */
    public static double getDistanceInKm(double latInDegrees1,
                                         double lonInDegrees1,
                                         double latInDegrees2,
                                         double lonInDegrees2)
    {
        // Example: two points one degree of latitude apart on the same meridian give acos(cos(1°))
        // = 0.017453 rad, which times 6378.137 is about 111.3 km.
        double lat1 = toRadians(latInDegrees1);
        double lon1 = toRadians(lonInDegrees1);

        double lat2 = toRadians(latInDegrees2);
        double lon2 = toRadians(lonInDegrees2);

        // Spherical law of cosines with EARTH_RADIUS in km. Rounding can push the acos argument
        // slightly above 1 for identical or very close points, so it is kept at most 1.
        return Math.acos(Math.min(1, Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) *
                Math.cos(lat2) * Math.cos(lon2 - lon1))) * EARTH_RADIUS;
    }

    public static enum Direction { North, South, East, West}

    /**
     * Returns an approximate box around the point: North and South are latitudes, East and West
     * are longitudes, each shifted by the given meters. Longitude degrees per meter grow as
     * cos(latitude) shrinks. At latitude 60 that is about 1.8e-5, so 1000 m gives about 0.018
     * degrees east and west against about 0.009 north and south.
     */
    public static Map<Direction, Double> getOffsets(double latitude, double longitude, double meters)
    {
        double deg_long_per_m = 1 / (2 * Math.PI * equator_circumference * Math.cos(latitude * Math.PI / 180) / 360);

        double deg_diff_lat = meters * deg_lat_per_m;
        double deg_diff_long = meters * deg_long_per_m;

        Map<Direction, Double> coordinates = new HashMap<Direction, Double>();
        coordinates.put(Direction.North, latitude + deg_diff_lat);
        coordinates.put(Direction.South, latitude - deg_diff_lat);
        coordinates.put(Direction.East, longitude + deg_diff_long);
        coordinates.put(Direction.West, longitude - deg_diff_long);

        return coordinates;
    }

    /**
     * With a non-empty city and the flag on, the city goes in parentheses: ("Main St", "5",
     * "Town") gives "Main St (Town), 5", or "Main St (Town)" when house is blank. Otherwise a
     * non-null house gives "Main St, 5", and otherwise the street is returned alone.
     * StringUtils.stripOfCity and getCityFromAddress read the parenthesized city back.
     */
    public static String makeFullAddress(String street, String house, String city)
    {
        // Must run before the flag is unboxed in the conditions below, since unboxing a null
        // Boolean throws NullPointerException.
        checkUseCityForGeoCoding();

        String result = street;
        if ((!StringUtils.isEmpty(city) && mUseCityForGeoCoding) || (house != null))
        {
            if ( (!StringUtils.isEmpty(city)) && mUseCityForGeoCoding)
            {
                if (StringUtils.isEmpty(house))
                {
                    result = String.format("%1$s (%2$s)", street, city);
                }
                else
                {
                    result = String.format("%1$s (%2$s), %3$s", street, city, house);
                }
            }
            else
            {
                result = String.format("%1$s, %2$s", street, house);
            }
        }
        return result;
    }

    private static void checkUseCityForGeoCoding()
    {
        if (mUseCityForGeoCoding == null)
            mUseCityForGeoCoding = Customization.useCityForGeoCoding();
    }

    /**
     * Sorts in place by compareSuggestItems: priority city first, then address type, then text.
     */
    public static void sortGeoInfoList(List<SuggestItem> geoSuggestList)
    {
        // compareSuggestItems reads mPriorityCityList without a null check, so the list has to be
        // built first.
        checkClityList();
        Collections.sort(geoSuggestList, new Comparator<SuggestItem>()
        {
            @Override
            public int compare(SuggestItem lhs, SuggestItem rhs)
            {
                return compareSuggestItems(lhs, rhs);
            }
        });
    }

    /**
     * Sorts in place with the item nearest to geoPoint first. Distances are recomputed on each
     * comparison, so every item needs a non-null geo point.
     */
    public static void sortByDistances(List<DbAndTMAddresses.AddressItem> addressList, final CommonGeoPoint geoPoint)
    {
        final double latitude = geoPoint.getLatitude();
        final double longitude = geoPoint.getLongitude();

        Collections.sort(addressList, new Comparator<DbAndTMAddresses.AddressItem>()
        {
            public int compare(DbAndTMAddresses.AddressItem a1, DbAndTMAddresses.AddressItem a2)
            {
                Double d1 = GeoUtils.getDistanceInKm(latitude, longitude, a1.getGeoPoint().getLatitude(), a1.getGeoPoint().getLongitude());
                Double d2 = GeoUtils.getDistanceInKm(latitude, longitude, a2.getGeoPoint().getLatitude(), a2.getGeoPoint().getLongitude());

                // Maps the sign of the difference to -1, 1 or 0; items at equal distance keep
                // their relative order because Collections.sort is stable.
                return (d1 - d2 < 0) ? -1 : (d1 - d2 > 0) ? 1 : 0;
            }

        });
    }

    /**
     * Applies the same ordering as sortGeoInfoList to address items, which compareSuggestItems
     * accepts as SuggestItem.
     */
    public static void sortAdressItemList(Context context, List<DbAndTMAddresses.AddressItem> addressItemList)
    {
        checkClityList();
        Collections.sort(addressItemList, new Comparator<DbAndTMAddresses.AddressItem>()
        {
            @Override
            public int compare(DbAndTMAddresses.AddressItem lhs, DbAndTMAddresses.AddressItem rhs)
            {
                return compareSuggestItems(lhs, rhs);
            }
        });
    }

    /**
     * Three tiers, each deciding only when the previous one ties. Example with priority list [A,
     * B]: an item in city "b" gets index 1 and one in city "c" gets MAX_VALUE, so the first sorts
     * earlier. Two unlisted or null cities tie and fall through to the type tier.
     */
    private static int compareSuggestItems(SuggestItem lhs, SuggestItem rhs)
    {
        if (mPriorityCityList.size() > 0)
        {
            int first = (lhs.getCity() == null) ? -1 : mPriorityCityList.indexOf(lhs.getCity().toUpperCase());
            int second = (rhs.getCity() == null) ? -1 : mPriorityCityList.indexOf(rhs.getCity().toUpperCase());
            // Unlisted or missing cities go after every listed one.
            first = (first == -1) ? Integer.MAX_VALUE : first;
            second = (second == -1) ? Integer.MAX_VALUE : second;
            if (first < second)
                return -10 * DIFFERENT_DISTANCE_COEFFICIENT;
            else if (first > second)
                return 10 * DIFFERENT_DISTANCE_COEFFICIENT;
        }

        // Группируем типы адресов в следующем порядке: дом, улица, объект
        if (lhs.getType() != rhs.getType())
        {
            // Weights are House 0, Street 1, POI 2; any other type weighs -1 and so sorts before
            // houses.
            int first = getAddressTypeWeight(lhs.getType());
            int second = getAddressTypeWeight(rhs.getType());
            if (first < second)
                return -DIFFERENT_DISTANCE_COEFFICIENT;
            else if (first > second)
                return DIFFERENT_DISTANCE_COEFFICIENT;
        }

        // Final tie-break compares the uppercased display text by Russian collation rules rather
        // than raw char codes.
        Collator collator = Collator.getInstance(new Locale("ru", "RU"));
        return collator.compare(lhs.toString().toUpperCase(), rhs.toString().toUpperCase());
    }

    private static int getAddressTypeWeight(DbAndTMAddresses.AddressType addressType)
    {
        switch (addressType)
        {
            case House:
                return 0;
            case Street:
                return 1;
            case POI:
                return 2;
            default:
                return -1;
        }
    }

    /**
     * Builds the uppercased copy once, so later changes to Customization's list are not picked up.
     * An empty list turns off the city tier in compareSuggestItems.
     */
    private static void checkClityList()
    {
        if (mPriorityCityList == null)
        {
            mPriorityCityList = new ArrayList<String>();
            List<String> priorityList = Customization.getPriorityCityList();
            for (String city : priorityList)
                mPriorityCityList.add(city.toUpperCase());
        }
    }

    /**
     * True for null or the (0, 0) point, the negation of CommonGeoPoint.isDefined for non-null
     * points.
     */
    public static boolean isEmpty(CommonGeoPoint geoPoint)
    {
        return (geoPoint == null || (geoPoint.getLatitude() == 0 && geoPoint.getLongitude() == 0));
    }

    public interface SuggestItemListener<T extends SuggestItem>
    {
        void onResult(List<T> suggestItems);
    }


}
