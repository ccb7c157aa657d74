/*
 * Robolectric tests of address handling under the settings served by StandInServer. They cover
 * building and matching address texts, round-tripping address items through JSON, word-prefix
 * search in LocalDb, and nearest-address lookup with distance sorting. setUp starts and resets
 * StandInServer, and once per process loads Customization by building ExistingOrdersActivity and
 * waiting for isLoaded(). Expected values follow the fixed test data.
 */
package ru.zenrenix.tmtaxicaller;

import static org.junit.Assert.*;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses.*;
import ru.zenrenix.tmtaxicaller.db.LocalDb;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.domain.SuggestItemBuilder;
import ru.zenrenix.tmtaxicaller.gui.forms.ExistingOrdersActivity;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import stubserver.StandInServer;

/** Address rules under Springfield Taxi's settings: local geocoding, one city, no city in the addresses. */
@RunWith(AppTestRunner.class)
public class AddressRulesTest {
    final Context c = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandInServer.start();
        StandInServer.reset();
        // Customization keeps its settings in a static field, so only the first test in the
        // process waits for the load and later ones skip it.
        if (!Customization.isLoaded()) {
            Robolectric.buildActivity(ExistingOrdersActivity.class).setup();
            Ui.waitFor("settings", Customization::isLoaded);
        }
    }

    SuggestItem back(SuggestItem item) throws Exception {
        // Serialises the item to text and parses it back, so the assertions check that every field
        // survives toJSON and getSuggestItemFromJSON.
        return SuggestItemBuilder.getSuggestItemFromJSON(c, new JSONObject(item.toJSON().toString()));
    }

    @Test
    public void addressTextsMatchingAndJsonRoundTrips() throws Exception {
        // A null house gives the street alone; an empty house still adds the ", " separator.
        assertEquals("Main Street", GeoUtils.makeFullAddress("Main Street", null, "Springfield"));
        assertEquals("Main Street, ", GeoUtils.makeFullAddress("Main Street", "", "Springfield"));
        Street street = new Street(1, "Main Street", "Springfield");
        House house = new House("5", street, "Springfield", 44.05, -123.028);
        assertEquals("Main Street, 5", house.toString());
        // containedIn ignores case and allows trailing text such as an entrance; house 5 is not in
        // "Main Street, 3", while its street is.
        assertTrue(house.containedIn("main street, 5, entrance 2"));
        assertFalse(house.containedIn("Main Street, 3"));
        assertTrue(street.containedIn("Main Street, 3"));
        // contains asks whether the house's text holds the given text, ignoring case: "STREET, 5"
        // is inside "Main Street, 5", but the longer "Main Street, 55" is not.
        assertTrue(house.contains("STREET, 5"));
        assertFalse(house.contains("Main Street, 55"));
        House h = (House) back(house);
        // The restored house keeps its city and coordinates, and a Street parent whose id is 1.
        assertEquals("Main Street, 5 Springfield 44.05 -123.028 1", h + " " + h.getCity() + " " + h.getLatitude() + " " + h.getLongitude()
                + " " + ((Street) h.getParent()).getId());
        Street s = (Street) back(street);
        assertEquals(AddressType.Street, s.getType());
        assertEquals("Main Street 1 Springfield", s + " " + s.getId() + " " + s.getCity());
        POI p = (POI) back(new POI("Central Station", null, 44.052, -123.025));
        assertEquals("Central Station null 44.052 -123.025", p + " " + p.getCity() + " " + p.getLatitude() + " " + p.getLongitude());
        // From JSON, the city is taken from the brackets in the text (Shelbyville), kind house
        // gives the House type, and exact precision gives maximal precision.
        ApiWrapper.GeoInfo g = (ApiWrapper.GeoInfo) back(ApiWrapper.GeoInfo.getGeoInfoFromJSON(c, new JSONObject(
                "{text:'Main Street (Shelbyville), 2',kind:house,precision:exact,geo_point:{latitude:44.2,longitude:-122.9}}")));
        assertEquals("Main Street (Shelbyville), 2 Shelbyville House true 44.2 -122.9", g + " " + g.getCity() + " " + g.getType() + " "
                + g.isMaximalPrecision() + " " + g.getGeoPoint().getLatitude() + " " + g.getGeoPoint().getLongitude());
        // Built directly, the given city Springfield is kept over the bracketed name; the type
        // comes out POI, precision is not maximal and the geo point is null.
        g = (ApiWrapper.GeoInfo) back(new ApiWrapper.GeoInfo(c, "Springfield", "Oak Road", null, "Oak Road (Shelbyville)", null));
        assertEquals("Oak Road (Shelbyville) Springfield POI false null", g + " " + g.getCity() + " " + g.getType() + " "
                + g.isMaximalPrecision() + " " + g.getGeoPoint());
    }

    @Test
    public void localSearchKeepsNamesWhoseWordsStartWithEveryTypedWord() throws Exception {
        LocalDb db = LocalDb.instance(c);
        // Every typed word must start some word of the name, ignoring case: "st" hits Street and
        // Station, while "ain" starts no word and finds nothing.
        assertEquals("[Main Street, Central Station]", db.getStreetsAndPOIs(c, "st", 10).toString());
        assertEquals("[Maple Avenue, Springfield Airport]", db.getStreetsAndPOIs(c, "a", 10).toString());
        // The last argument caps the result count, keeping the first match only.
        assertEquals("[Maple Avenue]", db.getStreetsAndPOIs(c, "a", 1).toString());
        assertEquals("[]", db.getStreetsAndPOIs(c, "ain", 10).toString());
        // Word order, letter case and doubled spaces do not matter, but an extra word "x" that
        // starts nothing empties the result.
        assertEquals("[Evergreen Terrace]", db.getStreetsAndPOIs(c, "ter  EVE", 10).toString());
        assertEquals("[]", db.getStreetsAndPOIs(c, "road oak x", 10).toString());
        assertEquals("[Oak Road]", db.getStreetsAndPOIs(c, "road oak", 10).toString());
        Street main = (Street) db.getStreetsAndPOIs(c, "main", 10).get(0);
        // Houses come back ordered by number, each with the same Street object as parent.
        List<AddressItem> houses = db.getHouses(main);
        assertEquals("[Main Street, 1, Main Street, 3, Main Street, 5]", houses.toString());
        assertEquals(-123.029, houses.get(1).getLongitude(), 0);
        assertSame(main, houses.get(1).getParent());
    }

    @Test
    public void nearestLooksInABoxOfTheDistanceAndSortsByDistance() throws Exception {
        // Offsets of 1000 around latitude 60, longitude 30: about 0.009 degrees north and south,
        // and about twice that east and west, since cos 60° is 0.5.
        Map<GeoUtils.Direction, Double> o = GeoUtils.getOffsets(60, 30, 1000);
        assertEquals(60.0090133, o.get(GeoUtils.Direction.North), 1e-6);
        assertEquals(59.9909867, o.get(GeoUtils.Direction.South), 1e-6);
        assertEquals(30.0179864, o.get(GeoUtils.Direction.East), 1e-6);
        assertEquals(29.9820136, o.get(GeoUtils.Direction.West), 1e-6);
        LocalDb db = LocalDb.instance(c);
        // Results lie within the given distance, nearest first, and the last argument cuts the
        // list: 5 keeps all three houses, 2 the nearest two.
        assertEquals("[Main Street, 3, Main Street, 1, Main Street, 5]", db.getNearest(44.05, -123.0291, 100, 5).toString());
        assertEquals("[Main Street, 3, Main Street, 1]", db.getNearest(44.05, -123.0291, 100, 2).toString());
        // Only Oak Road, 7 lies within 60 of this point.
        assertEquals("[Oak Road, 7]", db.getNearest(44.0404, -123.035, 60, 5).toString());
        assertEquals("[Central Station, Main Street, 5]", db.getNearest(44.0515, -123.0255, 250, 5).toString());
        List<AddressItem> items = new ArrayList<>(Arrays.asList(new POI("Springfield Airport", null, 44.09, -123.1),
                new POI("Central Station", null, 44.052, -123.025), new House("1", new Street("Main Street", null), null, 44.05, -123.03)));
        // Sorts the list in place, nearest to the given point first.
        GeoUtils.sortByDistances(items, new GeoUtils.CommonGeoPoint(44.0505, -123.03));
        assertEquals("[Main Street, 1, Central Station, Springfield Airport]", items.toString());
        items = new ArrayList<>(Arrays.asList(new POI("Far", null, 40.1, 37.0), new POI("Near", null, 40.05, 37.0),
                new POI("Here", null, 40.008, 37.0)));
        GeoUtils.sortByDistances(items, new GeoUtils.CommonGeoPoint(40.008, 37.0));
        // A point at zero distance from the reference still sorts first.
        assertEquals("a point exactly at the place", "[Here, Near, Far]", items.toString());
    }
}
