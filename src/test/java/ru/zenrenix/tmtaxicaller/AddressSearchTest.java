/*
 * Runs the address-selection screen end to end against StandInServer, once for each geocoding
 * source that the server's springfield-taxi settings can name. search writes the settings and
 * walks from the orders screen to a new order. It then opens SelectAddressActivity from the
 * order's "Not specified" card and checks short, unknown and matching input, a street, its houses
 * and the result handed back. The fields hold the current order screen, select screen, edit box
 * and list. open must run before type, tap or await, and point reuses the order screen that search
 * left, so it only works after search.
 */
package ru.zenrenix.tmtaxicaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.zenrenix.tmtaxicaller.gui.forms.ExistingOrdersActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.SelectAddressActivity;
import stubserver.StandInServer;

@RunWith(AppTestRunner.class)
public class AddressSearchTest {
    /**
     * The texts exactly as the suggestion adapter's items render them through toString.
     */
    private static final String MAIN = "Main Street (Springfield)", STATION = "Central Station (Springfield)";
    private Activity mOrder;
    private SelectAddressActivity mSelect;
    private EditText mEdit;
    private ListView mList;

    @Before
    public void setUp() {
        // reset follows start so that each test begins from the server's reset state rather than
        // from settings an earlier test wrote.
        StandInServer.start();
        StandInServer.reset();
    }

    @Test
    public void local() throws Exception {
        // The Local source lists both Springfield entries, and choosing MAIN lists houses 1, 3 and
        // 5 in that order.
        search("Local", Arrays.asList(MAIN, STATION), MAIN, houses(), "5", MAIN + ", 5");
        point(STATION);
    }

    @Test
    public void zenreNix() throws Exception {
        // The Shelbyville street appears here as well; containsAll lets a source return items
        // beyond the expected ones.
        search("ZenreNix", Arrays.asList(MAIN, "Main Street (Shelbyville)", STATION), MAIN, houses(), "5", MAIN + ", 5");
        point(STATION);
    }

    /** The geocoder lists no houses: a chosen street is looked up again, then street and number give the house. */
    @Test
    public void yandex() throws Exception {
        String street = "Springfield, Main Street";
        // Tapping the street lists only that street again, and appending ", 5" to the field gives
        // "Springfield, Main Street, 5", the single house expected.
        search("Yandex", Arrays.asList(street, "Shelbyville, Main Street"), street, Arrays.asList(street), ", 5", street + ", 5");
    }

    @Test
    public void zenreNixAndYandex() throws Exception {
        search("ZenreNixAndYandex", Arrays.asList(MAIN, "Main Street (Shelbyville)", STATION, "Springfield, Main Street",
                "Shelbyville, Main Street"), MAIN, houses(), "5", MAIN + ", 5");
    }

    /**
     * Puts one key into the server's springfield-taxi settings; search calls it before building
     * any activity.
     */
    private static void set(String key, Object value) throws Exception {
        StandInServer.settings("springfield-taxi").put(key, value);
    }

    private static List<String> houses() {
        return Arrays.asList(MAIN + ", 1", MAIN + ", 3", MAIN + ", 5");
    }

    /** Street search, its houses, a house chosen and taken into the order, with the short and unknown texts first. */
    private void search(String source, List<String> streets, String street, List<String> houses, String number, String house) throws Exception {
        set("geocoding", source);
        set("use_city_for_geocoding", true);
        set("min_chars_for_search", 2);
        Activity main = Robolectric.buildActivity(ExistingOrdersActivity.class).setup().get();
        Ui.waitFor("main screen", () -> Ui.find(main.getWindow().getDecorView(), "New order") != null);
        Ui.click(main.getWindow().getDecorView(), "New order");
        mOrder = Robolectric.buildActivity(NewOrderInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        open();
        // One character is below min_chars_for_search of 2, so nothing changes that await could
        // watch for; the fixed sleep gives any search time to happen, after which no adapter and
        // no error are expected.
        mEdit.setText("S");
        Thread.sleep(2500);
        Ui.waitFor("idle", () -> true);
        assertNull(mList.getAdapter());
        assertNull(mEdit.getError());
        type("Xyz");
        assertEquals("Unknown address", mEdit.getError().toString());
        // Two characters reach the minimum and start the search.
        List<String> found = type("St");
        assertTrue(found.toString(), found.containsAll(streets));
        assertEquals(houses, tap(street));
        // The number is appended to whatever the street tap left in the field, and the list must
        // narrow to just the one house.
        assertEquals(Arrays.asList(house), type(mEdit.getText() + number));
        tap(house);
        Intent result = shadowOf(mSelect).getResultIntent();
        assertEquals(44.05, result.getDoubleExtra("latitude", 0), 1e-6);
        assertEquals(-123.028, result.getDoubleExtra("longitude", 0), 1e-6);
        assertEquals("Springfield", new JSONObject(result.getStringExtra("suggest_item_param")).getString("city"));
        // open only peeked at the select request, so it is still queued here and is paired with
        // the result as the platform would do.
        shadowOf(mOrder).receiveResult(shadowOf(mOrder).getNextStartedActivity(), Activity.RESULT_OK, result);
        assertTrue(Ui.screen(mOrder).toString(), Ui.screen(mOrder).containsAll(Arrays.asList(house, "Springfield")));
    }

    /** A point of interest, chosen and confirmed, comes back with its coordinates and city. */
    private void point(String point) throws Exception {
        open();
        // "Cen" matches only the station; the first tap shows it again as the sole item, and the
        // second tap confirms it and finishes the screen.
        assertEquals(Arrays.asList(point), type("Cen"));
        assertEquals(Arrays.asList(point), tap(point));
        tap(point);
        Intent result = shadowOf(mSelect).getResultIntent();
        // The station's latitude differs from the house's 44.05, so the result checked is the one
        // this select screen returned.
        assertEquals(44.052, result.getDoubleExtra("latitude", 0), 1e-6);
        assertEquals("Springfield", new JSONObject(result.getStringExtra("suggest_item_param")).getString("city"));
    }

    private void open() {
        Ui.click(mOrder.getWindow().getDecorView(), "Not specified");
        // peek rather than get leaves the request queued for the receiveResult call in search.
        mSelect = Robolectric.buildActivity(SelectAddressActivity.class, shadowOf(mOrder).peekNextStartedActivity()).setup().get();
        mEdit = mSelect.findViewById(R.id.addressEdit);
        mList = mSelect.findViewById(R.id.suggestList);
    }

    private List<String> type(String text) {
        return await(() -> mEdit.setText(text));
    }

    private List<String> tap(String item) {
        List<String> items = items();
        // Fails with the list's contents when the item is missing, instead of clicking index -1.
        assertTrue(item + " in " + items, items.contains(item));
        return await(() -> shadowOf(mList).performItemClick(items.indexOf(item)));
    }

    private List<String> await(Runnable action) {
        // The adapter is compared by reference, so a tap that shows the same items in a fresh
        // adapter still counts as a change.
        ListAdapter before = mList.getAdapter();
        // Clearing the error first keeps an error left from the previous step from ending the wait
        // at once.
        mEdit.setError(null);
        action.run();
        // The finishing check covers a tap that closes the screen without touching the list.
        Ui.waitFor("suggestions", () -> mSelect.isFinishing() || mList.getAdapter() != before || mEdit.getError() != null);
        return items();
    }

    private List<String> items() {
        List<String> items = new ArrayList<>();
        // With no adapter the result is an empty list.
        for (int i = 0; mList.getAdapter() != null && i < mList.getAdapter().getCount(); i++)
            items.add(mList.getAdapter().getItem(i).toString());
        return items;
    }
}
