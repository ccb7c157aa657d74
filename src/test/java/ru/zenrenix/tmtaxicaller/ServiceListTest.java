package ru.zenrenix.tmtaxicaller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import ru.zenrenix.tmtaxicaller.gui.forms.ExistingOrdersActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.ListActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.OfficeInfoActivity;
import ru.zenrenix.tmtaxicaller.wrap.CrewCache;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;
import stubserver.StandInServer;

@RunWith(AppTestRunner.class)
public class ServiceListTest {
    private Intent mRequest;

    @Before
    public void setUp() {
        StandInServer.start();
        StandInServer.reset();
    }

    /** Opens the drawer and picks the item; returns the list screen it opens. */
    private ListActivity drawer(Activity a, String item) {
        shadowOf(a).clickMenuItem(android.R.id.home);
        ListView list = a.findViewById(R.id.drawerList);
        for (int i = 0; i < list.getCount(); i++)
            if (item.equals(list.getItemAtPosition(i)))
                list.performItemClick(null, i, i);
        mRequest = shadowOf(a).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), mRequest.getComponent().getClassName());
        return Robolectric.buildActivity(ListActivity.class, mRequest).setup().get();
    }

    private static View row(ListActivity l, int position) {
        return ((ListView) l.findViewById(R.id.listView)).getChildAt(position);
    }

    /** Taps the row and hands the list's result to the screen that opened it. */
    private void choose(ListActivity l, int position, Activity caller) {
        View row = row(l, position);
        ((ListView) l.findViewById(R.id.listView)).performItemClick(row, position, position);
        shadowOf(caller).receiveResult(mRequest, Activity.RESULT_OK, shadowOf(l).getResultIntent());
    }

    private static boolean marked(ListActivity l, int position) {
        return row(l, position).findViewById(R.id.selectedMark).isShown();
    }

    private static void locate(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    @Test
    public void cityListMarksSelectedCityAndNamesTheLocationCity() {
        ExistingOrdersActivity a = StartTest.launch();
        StartTest.waitMain(a);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locate(44.21, -122.91);
        ListActivity cities = drawer(a, "Select city");
        assertEquals("Springfield", Ui.texts(row(cities, 0)).get(0));
        assertFalse(marked(cities, 0) || marked(cities, 1));
        TextView here = cities.findViewById(R.id.currentLocationItem);
        assertEquals("Shelbyville", here.getText().toString());
        here.performClick();
        shadowOf(a).receiveResult(mRequest, Activity.RESULT_OK, shadowOf(cities).getResultIntent());
        assertEquals("Shelbyville", ServiceListProvider.instance().getSelectedCity());

        locate(10, 10);
        cities = drawer(a, "Select city");
        assertTrue(marked(cities, 1));
        assertFalse(marked(cities, 0));
        assertEquals("Your city is not served", ((TextView) cities.findViewById(R.id.currentLocationItem)).getText().toString());
    }

    @Test
    public void serviceListShowsIconsCitiesOfficeInfoAndReloadsWithTheChosenService() {
        ExistingOrdersActivity a = StartTest.launch();
        StartTest.waitMain(a);
        choose(drawer(a, "Select city"), 1, a);
        ListActivity services = drawer(a, "Select taxi service");
        assertEquals("[Springfield Taxi, Springfield, Shelbyville]", Ui.texts(row(services, 0)).toString());
        assertEquals("[Shelbyville Cabs, Shelbyville]", Ui.texts(row(services, 1)).toString());
        for (int i = 0; i < 2; i++) {
            ImageView icon = row(services, i).findViewById(R.id.taxiIcon);
            ServiceListProvider.ServiceInfo service = ServiceListProvider.instance().getServicesOfSelectedCity().get(i);
            Ui.waitFor("the icon", () -> service.getIcon() != null
                    && ((BitmapDrawable) icon.getDrawable()).getBitmap() == service.getIcon());
        }

        ListView list = services.findViewById(R.id.listView);
        View recycled = list.getAdapter().getView(0, null, list);
        assertSame(recycled, list.getAdapter().getView(1, recycled, list));
        assertEquals("a recycled row is rebound", "Shelbyville Cabs", ((TextView) recycled.findViewById(R.id.taxiName)).getText().toString());
        assertNull(recycled.getBackground());

        row(services, 1).findViewById(R.id.infoIcon).performClick();
        Intent[] info = new Intent[1];
        Ui.waitFor("the office", () -> (info[0] = shadowOf(services).getNextStartedActivity()) != null);
        OfficeInfoActivity office = Robolectric.buildActivity(OfficeInfoActivity.class, info[0]).setup().get();
        assertTrue(Ui.screen(office).containsAll(Arrays.asList("Shelbyville Cabs", "+15550200200", "desk@shelbyville-cabs.example")));

        choose(services, 1, a);
        Intent restart = shadowOf(a).getNextStartedActivity();
        ExistingOrdersActivity b = Robolectric.buildActivity(ExistingOrdersActivity.class, restart).setup().get();
        StartTest.waitMain(b);
        assertEquals("shelbyville-taxi", ServiceListProvider.instance().getLastProgramKey());
        assertEquals(Customization.MapType.Yandex, Customization.getMapType());
        CrewCache crew = CrewCache.instance(b);
        Ui.waitFor("the car groups", () -> crew.getCrewGroups().size() == 2 && crew.getRequirementName(2).equals("Wi-Fi"));
    }
}
