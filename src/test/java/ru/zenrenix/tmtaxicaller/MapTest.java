/*
 * Checks that the map on the new-order screen follows the server's map_type and map_enabled
 * settings. For each map type it opens a new order and chooses a pickup address. It then checks
 * the fragment class placed in the map container, the tile URL its source builds and the single
 * marker at the pickup point. Settings are written with set before open builds the orders screen.
 */
package ru.zenrenix.tmtaxicaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.Robolectric;

import ru.zenrenix.tmtaxicaller.gui.forms.ExistingOrdersActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.SelectAddressActivity;
import ru.zenrenix.tmtaxicaller.map.osm.OsmOverlay;
import stubserver.StandInServer;

@RunWith(AppTestRunner.class)
public class MapTest {
    @Before
    public void setUp() {
        StandInServer.start();
        StandInServer.reset();
    }

    @Test
    public void eachMapTypeShowsItsTilesAndTheFromMarker() throws Exception {
        // Each row holds a map_type value, the expected fragment class name, and a regular
        // expression for the URL of the tile at zoom 12, x 345, y 678; \d allows any single digit
        // in those places.
        String[][] types = {
                {"Osm", "OsmMapFragment", "http://[abc]\\.tile\\.openstreetmap\\.org/12/345/678\\.png"},
                {"Yandex", "OsmYandexMapFragment", "http://vec0\\d\\.maps\\.yandex\\.net/tiles\\?l=map&v=4\\.34\\.0&x=345&y=678&z=12&scale=\\d&lang=ru-RU"},
                {"YandexPeople", "OsmYandexPeopleMapFragment", "http://0\\d\\.pvec\\.maps\\.yandex\\.net/tiles\\?l=pmap&x=345&y=678&z=12&scale=\\d&lang=ru-RU"},
                {"TwoGis", "Osm2GisMapFragment", "http://tile\\d\\.maps\\.2gis\\.com/tiles\\?x=345&y=678&z=12&v=1\\.1"},
                {"Custom", "CustomSourcedOsmMapFragment", "https://tiles\\.example\\.org/\\?x=345&y=678&z=12"}};
        // The address is chosen through the select screen once, and its result intent is replayed
        // for the later map types.
        Intent chosen = null;
        for (String[] type : types) {
            set("map_type", type[0]);
            Activity order = open();
            Ui.click(order.getWindow().getDecorView(), "Not specified");
            Intent request = shadowOf(order).getNextStartedActivity();
            if (chosen == null)
                chosen = choose(request, "Cen", "Central Station");
            shadowOf(order).receiveResult(request, Activity.RESULT_OK, chosen);
            Fragment fragment = order.getFragmentManager().findFragmentById(R.id.mapContainer);
            assertEquals(type[1], fragment.getClass().getSimpleName());
            MapView map = (MapView) fragment.getView();
            // Asks the shown map's tile source for the URL of one fixed tile, so that the row's
            // pattern can be checked.
            String url = ((OnlineTileSourceBase) map.getTileProvider().getTileSource()).getTileURLString(new MapTile(12, 345, 678));
            assertTrue(url, url.matches(type[2]));
            // The first OsmOverlay on the map holds the markers; exactly one is expected, at the
            // pickup point.
            OsmOverlay markers = (OsmOverlay) map.getOverlays().stream().filter(o -> o instanceof OsmOverlay).findFirst().get();
            assertEquals(1, markers.size());
            OverlayItem marker = markers.getItem(0);
            assertEquals(44.052, marker.getPoint().getLatitude(), 1e-6);
            assertEquals(-123.025, marker.getPoint().getLongitude(), 1e-6);
            // The map is centred on the marker, checked with a looser 1e-4 tolerance than the
            // marker itself.
            assertEquals(44.052, map.getMapCenter().getLatitude(), 1e-4);
            assertEquals(-123.025, map.getMapCenter().getLongitude(), 1e-4);
        }
    }

    @Test
    public void noMapWhenDisabled() throws Exception {
        set("map_enabled", false);
        Activity order = open();
        // With the map disabled, no fragment is added and the container is hidden.
        assertNull(order.getFragmentManager().findFragmentById(R.id.mapContainer));
        assertEquals(View.GONE, order.findViewById(R.id.mapContainer).getVisibility());
    }

    private static Activity open() {
        Activity main = Robolectric.buildActivity(ExistingOrdersActivity.class).setup().get();
        Ui.waitFor("main screen", () -> Ui.find(main.getWindow().getDecorView(), "New order") != null);
        Ui.click(main.getWindow().getDecorView(), "New order");
        return Robolectric.buildActivity(NewOrderInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Types into the address screen and taps the suggestion until the screen hands it back. */
    private static Intent choose(Intent request, String text, String item) {
        SelectAddressActivity select = Robolectric.buildActivity(SelectAddressActivity.class, request).setup().get();
        ListView list = select.findViewById(R.id.suggestList);
        ((EditText) select.findViewById(R.id.addressEdit)).setText(text);
        // Waits until exactly one suggestion is listed.
        Ui.waitFor(item, () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Taps the first item until the screen finishes, since one tap may only show the item
        // again before a second tap confirms it.
        while (!select.isFinishing()) {
            shadowOf(list).performItemClick(0);
            Ui.waitFor("tap", () -> true);
        }
        return shadowOf(select).getResultIntent();
    }

    /**
     * Writes one key of the springfield-taxi settings.
     */
    private static void set(String key, Object value) throws Exception {
        StandInServer.settings("springfield-taxi").put(key, value);
    }
}
