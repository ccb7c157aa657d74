/*
 * Models the three kinds of address the app suggests: streets, points of interest and houses. All
 * three share a base class that holds the type, name, city and coordinates. Each kind builds its
 * display text with GeoUtils.makeFullAddress, uses that text for ordering and case-insensitive
 * matching, and writes itself to a JSONObject. getAddressItemFromJSON rebuilds an item from such
 * an object by switching on the stored type ordinal. It recurses into the nested parent so that a
 * house gets its street back.
 */
package ru.zenrenix.tmtaxicaller.db;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils.CommonGeoPoint;

public class DbAndTMAddresses
{
    public enum AddressType
    {
        Street, POI, House;

        /**
         * Maps a stored ordinal back to its constant by position, so 0 gives Street, 1 gives POI
         * and 2 gives House. Any value equal to or above the number of constants, such as 3, gives
         * null.
         */
        public static AddressType fromInt(int value)
        {
            return value < AddressType.values().length ? AddressType.values()[value] : null;
        }
    }

    /**
     * Base for every address kind; natural ordering is alphabetical by the full display text, so
     * sorted lists follow what the user sees.
     */
    public static abstract class AddressItem implements Comparable<AddressItem>, SuggestItem
    {
        protected AddressType mType;

        protected String mName;

        protected String mCity;

        protected CommonGeoPoint mCommonGeoPoint;

        /**
         * Coordinates are wrapped in a fresh CommonGeoPoint; setGeoPoint can later swap it out.
         */
        protected AddressItem(AddressType type, String name, String city, double latitude, double longitude)
        {
            mType = type;
            mName = name;
            mCity = city;
            mCommonGeoPoint = new CommonGeoPoint(latitude, longitude);
        }

        @Override
        public AddressType getType()
        {
            return mType;
        }
        
        public double getLatitude()
        {
            return mCommonGeoPoint.getLatitude();
        }

        public double getLongitude()
        {
            return mCommonGeoPoint.getLongitude();
        }

        /**
         * Only House overrides this; toJSON checks it to decide whether to nest a parent object.
         */
        public AddressItem getParent()
        {
            return null;
        }

        /**
         * Reverse of contains: true when the given text, lowercased, includes this item's
         * name-plus-city text; no house part is used here.
         */
        public boolean containedIn(String string)
        {
            return string.toLowerCase().contains(GeoUtils.makeFullAddress(mName, null, mCity).toLowerCase());
        }

        public boolean contains(String string)
        {
            return GeoUtils.makeFullAddress(mName, null, mCity).toLowerCase().contains(string.toLowerCase());
        }

        @Override
        public String toString()
        {
            return GeoUtils.makeFullAddress(mName, null, mCity);
        }

        /**
         * Case-sensitive String comparison of the display texts, so upper-case names sort before
         * lower-case ones.
         */
        @Override
        public int compareTo(AddressItem another)
        {
            return toString().compareTo(another.toString());
        }

        @Override
        public String getCity()
        {
            return mCity;
        }

        public String getName()
        {
            return mName;
        }

        /**
         * Returns null for any input.
         */
        public static SuggestItem getGeoInfoFromJSON(Context context, JSONObject jsonObject)
        {
            return null;
        }

        @Override
        public CommonGeoPoint getGeoPoint()
        {
            return mCommonGeoPoint;
        }

        @Override
        public void setGeoPoint(CommonGeoPoint commonGeoPoint)
        {
            mCommonGeoPoint = commonGeoPoint;
        }


        public static final String NAME_FIELD = "name_field";

        public static final String TYPE_FIELD = "type_field";

        public static String PARENT_FIELD = "parent_field";

        /**
         * Writes the keys shared by all kinds; subclasses call this first and then add their own
         * keys. The city key is left out when the city is null, and a parent is nested as its own
         * full JSON. If a put fails, the trace is printed and the object is returned filled only
         * up to that point.
         */
        @Override
        public JSONObject toJSON()
        {
            JSONObject jsonObject = new JSONObject();
            try
            {
                jsonObject.put(SUGGEST_ITEM_TYPE_FIELD, SuggestItemType.ADDRESS_ITEM_TYPE.ordinal());

                if(mCity != null)
                    jsonObject.put(CITY_FIELD, mCity);

                jsonObject.put(GEO_POINT_FIELD, getGeoPoint().toJSON());
                jsonObject.put(NAME_FIELD, mName);
                if(getParent() != null)
                    jsonObject.put(PARENT_FIELD, getParent().toJSON());
                jsonObject.put(TYPE_FIELD, mType.ordinal());
            }
            catch(JSONException jsonException)
            {
                jsonException.printStackTrace();
            }
            return jsonObject;
        }

        /**
         * Inverse of toJSON. The city is optional, and the street id defaults to -1 when absent.
         * Geo point, type and name are required; if any is missing, the JSONException is caught
         * and null is returned. Example: an object with type 2, a name and a nested street parent
         * becomes a House linked to a rebuilt Street.
         */
        public static AddressItem getAddressItemFromJSON(JSONObject jsonObject)
        {
            String city = jsonObject.optString(CITY_FIELD, null);
            JSONObject parentJSON = jsonObject.optJSONObject(PARENT_FIELD);
            Street parent = null;

            // Read from the top level because Street.toJSON writes its id there; only the Street
            // branch uses it.
            int street_id = jsonObject.optInt(Street.ID_FIELD, -1);

            // The nested parent must itself describe a Street, or the cast throws
            // ClassCastException.
            if(parentJSON != null)
                parent = (Street)getAddressItemFromJSON(parentJSON);

            try
            {
                JSONObject jsonGeoPoint = jsonObject.getJSONObject(GEO_POINT_FIELD);
                CommonGeoPoint geoPoint =
                        new CommonGeoPoint(jsonGeoPoint.getDouble(CommonGeoPoint.LATITUDE_FIELD), jsonGeoPoint.getDouble(CommonGeoPoint.LONGITUDE_FIELD));

                AddressType addressType = AddressType.fromInt(jsonObject.getInt(TYPE_FIELD));
                String name = jsonObject.getString(NAME_FIELD);
                switch(addressType)
                {
                    case POI:
                        return new POI(name,
                                       city,
                                       geoPoint.getLatitude(),
                                       geoPoint.getLongitude());
                    // The stored geo point is not passed on, so a rebuilt street always starts at
                    // 0,0 like any newly built Street.
                    case Street:
                        return new Street(street_id, name, city);
                    case House:
                        return new House(name,
                                         parent,
                                         city,
                                         geoPoint.getLatitude(),
                                         geoPoint.getLongitude());
                }
            }
            catch(JSONException jsonException)
            {
                jsonException.printStackTrace();
            }
            return null;
        }
    }

    /**
     * A street has no coordinates of its own; both constructors place it at 0,0, and an id of -1
     * means the id is unknown.
     */
    public static class Street extends AddressItem
    {
        private int mId;

        public Street(String name, String city)
        {
            this(-1, name, city);
        }

        public Street(int id, String name, String city)
        {
            super(AddressType.Street, name, city, 0, 0);
            mId = id;
        }

        public int getId()
        {
            return mId;
        }

        @Override
        public String getCity()
        {
            return mCity;
        }

        public static final String ID_FIELD = "street_id";

        /**
         * Adds the id and repeats the name under STREET_FIELD, on top of the base keys.
         */
        @Override
        public JSONObject toJSON()
        {
            JSONObject jsonObject = super.toJSON();
            try
            {
                jsonObject.put(ID_FIELD, mId);
                jsonObject.put(STREET_FIELD, mName);
            }
            catch(JSONException jsonException)
            {
                jsonException.printStackTrace();
            }
            return jsonObject;
        }
    }

    /**
     * Display text, matching and JSON all combine the parent street's name, the house name and the
     * city. The parent must be non-null, because those methods read mParent.mName directly.
     */
    public static class House extends AddressItem
    {
        private Street mParent;

        public House(String name, Street parent, String city, double latitude, double longitude)
        {
            super(AddressType.House, name, city, latitude, longitude);
            mParent = parent;
        }

        @Override
        public AddressItem getParent()
        {
            return mParent;
        }

        @Override
        public boolean containedIn(String string)
        {
            return string.toLowerCase().contains(GeoUtils.makeFullAddress(mParent.mName, mName, mCity).toLowerCase());
        }

        @Override
        public boolean contains(String string)
        {
            return GeoUtils.makeFullAddress(mParent.mName, mName, mCity).toLowerCase().contains(string.toLowerCase());
        }

        @Override
        public String toString()
        {
            return GeoUtils.makeFullAddress(mParent.mName, mName, mCity);
        }

        /**
         * The parent street is already nested by the base method through getParent; here only the
         * house and street names are added as flat keys.
         */
        @Override
        public JSONObject toJSON()
        {
            JSONObject jsonObject = super.toJSON();

            try
            {
                jsonObject.put(HOUSE_FIELD, mName);
                jsonObject.put(STREET_FIELD, mParent.mName);
            }
            catch(JSONException jsonException)
            {
                jsonException.printStackTrace();
            }

            return jsonObject;
        }
    }

    /**
     * A point of interest carries real coordinates; its JSON repeats the name under POI_FIELD.
     */
    public static class POI extends AddressItem
    {
        public POI(String name, String city, double latitude, double longitude)
        {
            super(AddressType.POI, name, city, latitude, longitude);
        }

        @Override
        public JSONObject toJSON()
        {
            JSONObject jsonObject = super.toJSON();

            try
            {
                jsonObject.put(POI_FIELD, mName);
            }
            catch(JSONException jsonException)
            {
                jsonException.printStackTrace();
            }

            return jsonObject;
        }
    }
}
