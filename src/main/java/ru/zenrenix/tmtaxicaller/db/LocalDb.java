/*
 * Gives read-only access to an address database bundled as a raw resource. checkLoad copies that
 * resource into the app's files directory and then creates the shared instance. When opened, the
 * instance decides whether to run in one-city mode. In that mode the queries skip the cities join
 * and items get a null city. Street and POI name search combines a SQL LIKE on one word with a
 * Java-side word-start filter. Other queries list the houses of a street or the houses and POIs
 * inside a box around a point, sorted by distance. Every query turns cursor rows into items
 * through an AddressItemCreation callback. The column indexes each callback reads must match the
 * select list of its query.
 */
package ru.zenrenix.tmtaxicaller.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses.AddressItem;
import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses.House;
import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses.POI;
import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses.Street;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public class LocalDb
{
    /**
     * Created on the first call to instance and reused afterwards; later contexts are ignored.
     */
    private static LocalDb mInstance;

    private SqliteHelper mSqlite;

    /**
     * True when the cities table has no rows or city-based geocoding is turned off. It selects the
     * queries that do not join cities, leaves each item's city null and makes needShowCity return
     * false.
     */
    private boolean mOneCityMode;

    public boolean needShowCity()
    {
        return !mOneCityMode;
    }

    public static LocalDb instance(Context context) throws IOException
    {
        if(mInstance == null)
            mInstance = new LocalDb(context);
        return mInstance;
    }

    /**
     * Streams the raw resource into the database file in 1024-byte chunks, overwriting any file
     * already there. The loop ends when read returns 0 or -1. Both streams are closed in the
     * finally block even if a read or write throws, and the exception still propagates.
     */
    private static void copyDatabase(Context context) throws IOException
    {
        InputStream myInput = context.getResources().openRawResource(R.raw.addresses);
        String outFileName = getFullDbName(context);
        OutputStream myOutput = null;
        try
        {
            myOutput = new FileOutputStream(outFileName);
            int length;
            byte[] buffer = new byte[1024];
            while((length = myInput.read(buffer)) > 0)
                myOutput.write(buffer, 0, length);
            myOutput.flush();
        }
        finally
        {
            if(myOutput != null)
                myOutput.close();
            myInput.close();
        }
    }

    /**
     * Opening the helper does not touch the file; the first getReadableDatabase call in
     * checkCityCount does.
     */
    private LocalDb(Context context) throws IOException
    {
        mSqlite = new SqliteHelper(context, getFullDbName(context), null, DATABASE_VERSION);
        checkCityCount();
    }

    /**
     * Only the row count of the cities query matters; the rows themselves are never read.
     */
    private void checkCityCount()
    {
        SQLiteDatabase db = mSqlite.getReadableDatabase();
        Cursor citiesCursor = db.rawQuery(GET_CITIES_QUERY, null);
        mOneCityMode = (citiesCursor.getCount() == 0) || !Customization.useCityForGeoCoding();
        citiesCursor.close();
    }

    /**
     * onCreate and onUpgrade do nothing, so the tables are expected to exist already in the copied
     * file.
     */
    private static class SqliteHelper extends SQLiteOpenHelper
    {
        public SqliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
        {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        }
    }

    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_NAME = "addresses.db";


    /**
     * Joins the files directory and the database name with a slash.
     */
    private static String getFullDbName(Context context)
    {
        return String.format("%1$s/%2$s", context.getFilesDir(), DATABASE_NAME);
    }

    /**
     * Does nothing unless local geocoding is enabled. Otherwise it copies the resource again on
     * every call and then makes sure the singleton exists. An IOException is printed and
     * swallowed, so the instance can stay unset.
     */
    public static void checkLoad(Context context)
    {
        if(Customization.GeoCoding.useLocal())
        {
            try
            {
                copyDatabase(context);
                instance(context);
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
    }


    /**
     * Runs a query with no bound arguments and builds one item per row, in cursor order; an empty
     * result gives an empty list.
     */
    private List<AddressItem> getObjects(String query, AddressItemCreation creation)
    {
        List<AddressItem> result = new ArrayList<AddressItem>();

        SQLiteDatabase db = mSqlite.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        cursor.moveToFirst();

        while(!cursor.isAfterLast())
        {
            AddressItem address = creation.create(cursor);
            result.add(address);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Splits the input on non-word characters, runs the LIKE query with only the first word after
     * sorting, then keeps only rows whose column 0 passes wordStarts for every word. Example: "len
     * pr" splits into "len" and "pr". The LIKE argument is "%LEN%", and a row survives only if
     * both words begin at a word boundary in its name. An empty input splits into one empty word,
     * which gives "%%" and matches every row.
     */
    private List<AddressItem> getObjectsByLike(String chars, String query1, String queryMany, AddressItemCreation creation)
    {
        List<AddressItem> result = new ArrayList<AddressItem>();
        String[] args;
        String[] words = chars.split("\\W");  // Разбиваем на слова


        if(words.length > 0)
        {
            // Longest word first, so the single SQL filter uses the longest word.
            if(words.length > 1)
                sortByLength(words);

            args = new String[] {String.format("%%%s%%", words[0].toUpperCase())};
            SQLiteDatabase db = mSqlite.getReadableDatabase();
            // The one-city and many-city queries differ only by the cities join and the trailing
            // city column.
            Cursor cursor = db.rawQuery(mOneCityMode ? query1 : queryMany, args);

            cursor.moveToFirst();

            while(!cursor.isAfterLast())
            {
                String name = cursor.getString(0);
                if(wordStarts(name, words))
                {
                    AddressItem address = creation.create(cursor);
                    result.add(address);
                }

                cursor.moveToNext();
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Merges street and POI matches, sorts them with GeoUtils.sortAdressItemList and cuts the list
     * to maxCount. A maxCount of zero or less gives an empty list.
     */
    public List<AddressItem> getStreetsAndPOIs(Context context, String chars, int maxCount)
    {
        List<AddressItem> streets = getObjectsByLike(chars,
                GET_STREETS_QUERY_1,
                GET_STREETS_QUERY_MANY,
                new AddressItemCreation()
                {
                    @Override
                    public AddressItem create(Cursor cursor)
                    {
                        // Column 0 is the name, 1 the street id and 2 the city; column 2 exists
                        // only in the many-city query.
                        return new Street(cursor.getInt(1),
                                cursor.getString(0),
                                mOneCityMode ? null : cursor.getString(2));
                    }
                });

        List<AddressItem> pois = getObjectsByLike(chars,
                GET_POI_QUERY_1,
                GET_POI_QUERY_MANY,
                new AddressItemCreation()
                {
                    @Override
                    public AddressItem create(Cursor cursor)
                    {
                        // Columns 0 to 2 are name, latitude and longitude; column 3, the city,
                        // comes only from the many-city query.
                        return new POI(cursor.getString(0),
                                mOneCityMode ? null : cursor.getString(3),
                                cursor.getDouble(1),
                                cursor.getDouble(2));
                    }
                });

        streets.addAll(pois);

        GeoUtils.sortAdressItemList(context, streets);

        // Trims from the end, so the first maxCount items in sorted order are kept.
        while(streets.size() > maxCount)
            streets.remove(streets.size() - 1);

        return streets;
    }

    /**
     * Case-insensitive check that every word appears in the name either at its start or right
     * after a character from isSpecialChar. The first occurrence at a wrong position is not
     * enough: the loop tries later occurrences until one follows a special character or none
     * remain. Example: in "Lenina St", "st" is found at 6 after a space, so it passes. "en" is
     * found at 1 after 'L' and nowhere later, so the name fails.
     */
    private boolean wordStarts(String name, String[] words)
    {
        int charPos;
        for (String word : words)
        {
            if ((charPos = name.toUpperCase().indexOf(word.toUpperCase())) < 0)
                return false;  // Такого слова вообще нет

            if (charPos > 0)
            {
                // На первом месте не посмотрели
                boolean found = false;
                while (charPos > 0)
                {
                    char prevChar = name.charAt(charPos - 1);
                    if (isSpecialChar(prevChar))
                    {
                        found = true;
                        break;
                    }
                    // Searching resumes one past the current hit. A result of -1 ends the loop
                    // with found still false.
                    charPos = name.toUpperCase().indexOf(word.toUpperCase(), charPos + 1);
                }
                if (!found)
                    return false;
            }
        }
        return true;
    }

    private boolean isSpecialChar(char aChar)
    {
        final String SPECIAL_CHARS = " ,.!?-+/\\()\u2116";
        return SPECIAL_CHARS.indexOf(aChar) >= 0;

    }

    /**
     * Sorts in place by descending length, so words[0] becomes the longest word.
     */
    private void sortByLength(String[] words)
    {
        Arrays.sort(words, new Comparator<String>()
        {
            @Override
            public int compare(String lhs, String rhs)
            {
                return rhs.length() - lhs.length();
            }
        });
    }

    /**
     * Column order (name, id, city) must match the street callback in getStreetsAndPOIs. The
     * single ? takes the LIKE pattern.
     */
    private static final String GET_STREETS_QUERY_MANY = "select " +
            "  streets.name as street_name, " +
            "  streets.id, " +
            "  cities.name as city_name " +
            "from " +
            "  streets, " +
            "  cities " +
            "where " +
            "  streets.upper_name like ? " +
            "  and streets.city_id=cities.id order by " +
            "  street_name";

    private static final String GET_STREETS_QUERY_1 = "select " +
            "  streets.name as street_name, " +
            "  streets.id " +
            "from " +
            "  streets " +
            "where " +
            "  streets.upper_name like ? order by " +
            "  street_name";

    private static final String GET_POI_QUERY_MANY = "select " +
            "  poi.name as poi_name, " +
            "  poi.latitude, " +
            "  poi.longitude, " +
            "  cities.name as city_name " +
            "from " +
            "  poi, " +
            "  cities " +
            "where " +
            "  poi.upper_name like ? " +
            "  and poi.city_id=cities.id order by " +
            "  poi_name";

    private static final String GET_POI_QUERY_1 = "select " +
            "  poi.name as poi_name, " +
            "  poi.latitude, " +
            "  poi.longitude " +
            "from " +
            "  poi " +
            "where " +
            "  poi.upper_name like ? " +
            "  order by " +
            "  poi_name";

    /**
     * Formats the street id into the query text, then builds each house with the given Street as
     * parent and that street's city. Columns are name, latitude and longitude.
     */
    public List<AddressItem> getHouses(final Street street)
    {
        return getObjects(String.format(GET_HOUSES_QUERY, street.getId()), new AddressItemCreation()
        {
            @Override
            public AddressItem create(Cursor cursor)
            {
                House house = new House(cursor.getString(0), street, street.getCity(), cursor.getDouble(1), cursor.getDouble(2));
                return house;
            }
        });
    }

    /**
     * Finds houses and POIs inside a latitude/longitude box from GeoUtils.getOffsets, merges them,
     * sorts them by distance from the point and keeps the nearest maxCount. min and max make the
     * box bounds correct whatever signs the offsets have. Locale.ENGLISH keeps a dot as the
     * decimal separator in the SQL numbers, since %f in some locales writes a comma. Because the
     * box is rectangular, items in its corners can lie farther than distanceInMeters.
     */
    public List<AddressItem> getNearest(final double latitude, final double longitude, double distanceInMeters, final int maxCount)
    {
        Map<GeoUtils.Direction, Double> offsets = GeoUtils.getOffsets(latitude, longitude, distanceInMeters);

        double north = offsets.get(GeoUtils.Direction.North);
        double south = offsets.get(GeoUtils.Direction.South);
        double west = offsets.get(GeoUtils.Direction.West);
        double east = offsets.get(GeoUtils.Direction.East);

        List<AddressItem> result = getObjects(String.format(Locale.ENGLISH,
                        mOneCityMode ? GET_NEAREST_ADDRESSES_1 : GET_NEAREST_ADDRESSES_MANY,
                        Math.min(north, south),
                        Math.max(north, south),
                        Math.min(east, west),
                        Math.max(east, west)),
                new AddressItemCreation()
                {
                    @Override
                    public AddressItem create(Cursor cursor)
                    {
                        // Columns: 0 street name, 1 street id, 2 house name, 3 latitude, 4
                        // longitude and, in the many-city query only, 5 city. A new Street is
                        // built for every row, even when rows share a street.
                        String city = mOneCityMode ? null : cursor.getString(5);
                        Street street = new Street(cursor.getInt(1), cursor.getString(0), city);
                        House house = new House(cursor.getString(2), street, city, cursor.getDouble(3), cursor.getDouble(4));
                        return house;
                    }
                });

        List<AddressItem> poi = getObjects(String.format(Locale.ENGLISH,
                        mOneCityMode ? GET_NEAREST_POI_1 : GET_NEAREST_POI_MANY,
                        Math.min(north, south),
                        Math.max(north, south),
                        Math.min(east, west),
                        Math.max(east, west)),
                new AddressItemCreation()
                {
                    @Override
                    public AddressItem create(Cursor cursor)
                    {
                        return new POI(cursor.getString(0),
                                mOneCityMode ? null : cursor.getString(3),
                                cursor.getDouble(1),
                                cursor.getDouble(2));
                    }
                });
        result.addAll(poi);

        // Ascending by great-circle distance from the query point, recomputed on every comparison;
        // the result is only the sign of the difference.
        Collections.sort(result, new Comparator<AddressItem>()
        {
            @Override
            public int compare(AddressItem lhs, AddressItem rhs)
            {
                Double lDistance = GeoUtils.getDistanceInKm(latitude, longitude, lhs.getLatitude(), lhs.getLongitude());
                Double rDistance = GeoUtils.getDistanceInKm(latitude, longitude, rhs.getLatitude(), rhs.getLongitude());

                return (lDistance - rDistance < 0) ? -1 : (lDistance - rDistance > 0) ? 1 : 0;
            }
        });

        while(result.size() > maxCount)
            result.remove(result.size() - 1);
        return result;
    }

    /**
     * Turns the cursor's current row into one item; callers move the cursor themselves, so create
     * must not.
     */
    private interface AddressItemCreation
    {
        AddressItem create(Cursor cursor);
    }

    private static final String GET_CITIES_QUERY = "select " +
            "  * " +
            "from " +
            " cities";

    /**
     * The %d is replaced by the street id in the text itself rather than bound as an argument.
     */
    private static final String GET_HOUSES_QUERY = "select " +
            "  houses.name, " +
            "  houses.latitude, " +
            "  houses.longitude " +
            "from " +
            "  houses, " +
            "  streets " +
            "where " +
            "  houses.street_id=streets.id " +
            "  and streets.id=%d";


    /**
     * Placeholders are, in order, minimum latitude, maximum latitude, minimum longitude and
     * maximum longitude. BETWEEN includes both ends.
     */
    private static final String GET_NEAREST_ADDRESSES_MANY = "select " +
            "  streets.name as street_name, " +
            "  streets.id as street_id, " +
            "  houses.name as house_name, " +
            "  houses.latitude, " +
            "  houses.longitude, " +
            "  cities.name as city_name " +
            "from " +
            "  houses, " +
            "  streets, " +
            "  cities " +
            "where " +
            "  houses.street_id=streets.id " +
            "  and streets.city_id=cities.id " +
            "  and houses.latitude between %1$f and %2$f " +
            "  and houses.longitude between %3$f and %4$f";

    /**
     * Same columns as the many-city query, minus the trailing city name.
     */
    private static final String GET_NEAREST_ADDRESSES_1 = "select " +
            "  streets.name as street_name, " +
            "  streets.id as street_id, " +
            "  houses.name as house_name, " +
            "  houses.latitude, " +
            "  houses.longitude " +
            "from " +
            "  houses, " +
            "  streets " +
            "where " +
            "  houses.street_id=streets.id " +
            "  and latitude between %1$f and %2$f " +
            "  and longitude between %3$f and %4$f";

    /**
     * Column order (name, latitude, longitude, city) must match the POI callback in getNearest.
     */
    private static final String GET_NEAREST_POI_MANY = "select " +
            "  poi.name as po_name, " +
            "  poi.latitude, " +
            "  poi.longitude, " +
            "  cities.name as city_name " +
            "from " +
            "  poi, " +
            "  cities " +
            "where " +
            "  poi.city_id=cities.id " +
            "  and poi.latitude between %1$f and %2$f " +
            "  and poi.longitude between %3$f and %4$f";

    /**
     * One-city variant: no cities join, so it has only three columns.
     */
    private static final String GET_NEAREST_POI_1 = "select " +
            "  poi.name as poi_name, " +
            "  poi.latitude, " +
            "  poi.longitude " +
            "from " +
            "  poi " +
            "where " +
            "  poi.latitude between %1$f and %2$f " +
            "  and poi.longitude between %3$f and %4$f";
}
