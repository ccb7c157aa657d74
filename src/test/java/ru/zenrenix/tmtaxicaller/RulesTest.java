/*
 * Tests of the client-side rules, under settings the server provides for the "shelbyville-taxi"
 * program: phone and address string handling, matching addresses to local streets, ordering of
 * geocoding suggestions, choosing among forward-geocoding results, order state and time, cache
 * refresh, and the wait between SMS codes. setUp loads those settings once by launching the orders
 * screen; the other helpers build geocoding results from JSON.
 */
package ru.zenrenix.tmtaxicaller;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses.*;
import ru.zenrenix.tmtaxicaller.db.LocalDb;
import ru.zenrenix.tmtaxicaller.domain.*;
import ru.zenrenix.tmtaxicaller.gui.forms.ExistingOrdersActivity;
import ru.zenrenix.tmtaxicaller.utils.*;
import ru.zenrenix.tmtaxicaller.wrap.*;
import stubserver.StandInServer;

/** Rules under Shelbyville Cabs' settings: city geocoding on, priority city Shelbyville, prior orders 20 min ahead. */
@RunWith(AppTestRunner.class)
public class RulesTest {
    final Context c = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        StandInServer.reset();
        // Customization stays loaded for the rest of the JVM, so the launch happens only for the
        // first test. Storing the program key first makes that launch load this program's
        // settings.
        if (!Customization.isLoaded()) {
            new SettingsProvider(c).setLastProgramKey("shelbyville-taxi");
            Robolectric.buildActivity(ExistingOrdersActivity.class).setup();
            Ui.waitFor("settings", Customization::isLoaded);
        }
    }

    static ApiWrapper.GeoInfo geo(String text, String city, String kind, String precision, double lat, double lon) throws Exception {
        // Builds a GeoInfo through the same JSON path used for server results; a null city or
        // precision simply stays absent.
        return ApiWrapper.GeoInfo.getGeoInfoFromJSON(RuntimeEnvironment.getApplication(), new JSONObject().put("text", text).put("city", city)
                .put("kind", kind).put("precision", precision).put("geo_point", new GeoUtils.CommonGeoPoint(lat, lon).toJSON()));
    }

    @Test
    public void stringAndCityAddressRules() {
        // Spaces, brackets and dashes are removed, and the leading plus becomes its URL-encoded
        // form %2B.
        assertEquals("%2B15550001111", StringUtils.cleanPhoneNumber("+1 (555) 000-11-11"));
        // A null or empty house number is left out, and a blank city is dropped entirely.
        assertEquals("Main Street (Springfield)", GeoUtils.makeFullAddress("Main Street", null, "Springfield"));
        assertEquals("Main Street (Springfield)", GeoUtils.makeFullAddress("Main Street", "", "Springfield"));
        String full = GeoUtils.makeFullAddress("Main Street", "5", "Springfield");
        assertEquals("Main Street (Springfield), 5", full);
        assertEquals("Main Street, 5", GeoUtils.makeFullAddress("Main Street", "5", " "));
        // The city is taken from the parentheses and removed again by stripOfCity; without
        // parentheses there is no city, and the text is returned unchanged.
        assertEquals("Springfield", StringUtils.getCityFromAddress(full));
        assertEquals("Main Street, 5", StringUtils.stripOfCity(full));
        assertNull(StringUtils.getCityFromAddress("Main Street, 5"));
        assertEquals("Main Street, 5", StringUtils.stripOfCity("Main Street, 5"));
        // A comma is accepted as the decimal separator; empty or malformed input returns the
        // default, here 1.
        assertEquals(3.5, StringUtils.parseDouble("3,5", 1), 0);
        assertEquals(12.25, StringUtils.parseDouble("12.25", 1), 0);
        assertEquals(1, StringUtils.parseDouble("", 1), 0);
        assertEquals(1, StringUtils.parseDouble("1.2.3", 1), 0);
        // The blank apartment value is skipped, so only the entrance and the comment are joined
        // with ", ".
        assertEquals("entrance 2, ring", new StringUtils.Builder().addWithCommaAndSpaceIfNotEmpty(c, R.string.entranceFormat, "2")
                .addWithCommaAndSpaceIfNotEmpty(c, R.string.apartmentFormat, " ").addWithCommaAndSpaceIfNotEmpty(c, R.string.orderCommentFormat, "ring").build());
        // The empty line and the null are skipped, capitalize affects "economy", and the semicolon
        // joins "a" onto the last line.
        assertEquals("Economy\nchild seat; a", new StringUtils.Builder().addLineIfNotEmpty("").addLineIfNotEmpty("economy").capitalize()
                .addLineIfNotEmpty("child seat").addSemicolonIfNotEmpty(null).addSemicolonIfNotEmpty("a").build());
    }

    @Test
    public void cityAwareSearchAndSuggestionOrder() throws Exception {
        House h = new House("5", new Street(1, "Main Street", "Springfield"), "Springfield", 44.05, -123.028);
        // Matching ignores case and may be followed by more text, but a house with a city does not
        // match text without that city; its street matches any house number.
        assertTrue(h.containedIn("main street (springfield), 5, entrance 2"));
        assertFalse(h.containedIn("Main Street, 5"));
        assertTrue(h.getParent().containedIn("Main Street (Springfield), 3"));
        assertTrue(h.contains("street (SPRINGFIELD), 5"));
        // Street and point names from the local database that begin with "ma", formatted with
        // their city.
        List<AddressItem> found = LocalDb.instance(c).getStreetsAndPOIs(c, "ma", 10);
        assertEquals("[Main Street (Springfield), Maple Avenue (Springfield)]", found.toString());
        List<SuggestItem> items = new ArrayList<>(Arrays.asList(
                geo("Main Street (Shelbyville), 2", null, "house", "exact", 44.2, -122.9),
                geo("Lemon Lane", "Shelbyville", "street", null, 44.2, -122.9),
                geo("Shelbyville Mall", null, "other", null, 44.2, -122.9),
                geo("Lemon Tree Park", "Shelbyville", "other", null, 44.2, -122.9),
                geo("oak road (Springfield)", null, "street", null, 44, -123),
                geo("Central Station", "Springfield", "other", null, 44, -123),
                geo("Evergreen Terrace (Springfield), 742", null, "house", null, 44, -123),
                geo("Maple Avenue (Springfield)", null, "street", null, 44, -123)));
        items.addAll(found);
        GeoUtils.sortGeoInfoList(items);
        // As the expected list shows, items of the priority city Shelbyville come first, then
        // those of Springfield and finally those without a city. Within a city, houses come before
        // streets, and streets before other places; streets sort by name regardless of case, and
        // the local and geocoded "Maple Avenue" both stay.
        assertEquals("[Main Street (Shelbyville), 2, Lemon Lane, Lemon Tree Park, Evergreen Terrace (Springfield), 742, Main Street (Springfield),"
                + " Maple Avenue (Springfield), Maple Avenue (Springfield), oak road (Springfield), Central Station, Shelbyville Mall]", items.toString());
    }

    @Test
    public void combinerTakesCloserExactSingleItemOtherwiseFirstListItem() throws Exception {
        GeoUtils.CommonGeoPoint target = new GeoUtils.CommonGeoPoint(44.05, -123.029);
        List<AddressItem> near = Arrays.asList(new House("3", new Street("Main Street", null), null, 44.05, -123.029));
        List<AddressItem> far = Arrays.asList(new POI("Central Station", null, 44.052, -123.025));
        ApiWrapper.GeoInfo exact = geo("Main Street, 1", null, "house", "exact", 44.05, -123.03);
        ApiWrapper.GeoInfo rough = geo("Main Street", null, "street", "street", 44.05, -123.029);
        List<String> got = new ArrayList<>();
        // Each pair is a local list and one geocoded item. An exact house is passed on when it
        // lies closer to the target than the list's first entry, otherwise the first entry is. A
        // rough item is passed on only when the list is empty, and two empty inputs pass on
        // nothing.
        Object[][] cases = {{far, exact}, {near, exact}, {far, rough}, {new ArrayList<>(), rough}, {new ArrayList<>(), null}};
        for (Object[] k : cases) {
            ForwardGeoCodingResultsCombiner m = new ForwardGeoCodingResultsCombiner(target, i -> got.add(i.toString()));
            int before = got.size();
            m.addSingleItem((SuggestItem) k[1]);
            // addSingleItem alone never passes anything on; the choice is made once the list
            // arrives.
            assertEquals(before, got.size());
            m.addAddressItems((List<AddressItem>) k[0]);
        }
        assertEquals("[Main Street, 1, Main Street, 3, Central Station, Main Street]", got.toString());
    }

    @Test
    public void orderStateAndTimeRules() {
        Order o = new Order(c);
        OrderState s = o.getState();
        OrderTime t = o.getOrderTime();
        // A fresh order is not yet created, counts as in process and is for now.
        assertEquals(OrderState.BEFORE_CREATED_ORDER_STATE, s.getCode());
        assertTrue(s.isInProcess());
        assertEquals(c.getString(R.string.timeNow), t.toString());
        assertTrue(t.isInCurrentTimeLimit());
        s.setCode("new");
        assertEquals(OrderState.NEW_STARTED_ORDER_STATE, s.getCode());
        assertEquals(c.getString(R.string.orderStateNewStarted), s.getDesription());
        // Fifteen minutes ahead is still within the 20-minute limit, so the code drops back from
        // NEW_STARTED to "new"; twenty-five minutes ahead is outside that limit.
        t.set(new Date(System.currentTimeMillis() + 15 * 60000));
        assertEquals("new", s.getCode());
        assertEquals(c.getString(R.string.orderStateNew), s.getDesription());
        assertTrue(t.isInCurrentTimeLimit());
        t.set(new Date(System.currentTimeMillis() + 25 * 60000));
        assertFalse(t.isInCurrentTimeLimit());
        s.setIsPrior(true);
        assertEquals(c.getString(R.string.orderStatePrior), s.getDesription());
        // Setting a time that has already passed returns the code to NEW_STARTED, while the prior
        // description stays.
        t.setAsString("20240131153000");
        assertEquals(OrderState.NEW_STARTED_ORDER_STATE, s.getCode());
        assertEquals(c.getString(R.string.orderStatePrior), s.getDesription());
        assertTrue(s.isInProcess());
        assertTrue(t.toString(), t.toString().startsWith("1/31/24 3:30"));
        t.setNow(true);
        t.setMode(OrderPart.Mode.Group);
        // In Group mode the date is still shown even after setNow(true).
        assertTrue(t.toString().startsWith("1/31/24 3:30"));
        s.setCode("crew_assigned");
        assertEquals(c.getString(R.string.orderStateCrewAssigned), s.getDesription());
        s.setCode("finished");
        // Finished and aborted orders are no longer in process.
        assertFalse(s.isInProcess());
        s.setCode("aborted");
        assertFalse(s.isInProcess());
    }

    @Test
    public void refreshAndSmsWaitRules() {
        // A refresh 59 minutes ago is still fresh and one 61 minutes ago is not; the time is then
        // reset to now so that later tests start from a fresh cache.
        TimeUtils.mLastCacheRefreshTime = new Date(System.currentTimeMillis() - 59 * 60000);
        assertFalse(TimeUtils.needRefresh());
        TimeUtils.mLastCacheRefreshTime = new Date(System.currentTimeMillis() - 61 * 60000);
        assertTrue(TimeUtils.needRefresh());
        TimeUtils.mLastCacheRefreshTime = new Date();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // With no earlier request, a new code may be asked for at once and there is no waiting
        // text.
        assertTrue(ApiWrapper.checkRequestSmsTime(a, true));
        assertNull(ApiWrapper.getRequestSmsTimeString(a));
        new SettingsProvider(a).setLastSmsRequestTime(System.currentTimeMillis() - 15000);
        // Fifteen seconds after a request the wait is 60 - 15 = 45 seconds, shown as 0:45. Passing
        // false blocks silently, true also shows the "too early" toast, and at 60 seconds the
        // request is allowed again.
        assertFalse(ApiWrapper.checkRequestSmsTime(a, false));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("You can ask for a new code in 0:45", ApiWrapper.getRequestSmsTimeString(a));
        assertFalse(ApiWrapper.checkRequestSmsTime(a, true));
        assertEquals(a.getString(R.string.requestSmsTooEarlyMessage), ShadowToast.getTextOfLatestToast());
        new SettingsProvider(a).setLastSmsRequestTime(System.currentTimeMillis() - 60000);
        assertTrue(ApiWrapper.checkRequestSmsTime(a, true));
    }
}
