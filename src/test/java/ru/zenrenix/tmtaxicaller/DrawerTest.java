/*
 * Checks the navigation drawer of the orders and profile screens. The tests cover its items, the
 * screen each item starts, that Back closes the drawer before the screen, and that Exit asks
 * before closing every screen. setUp builds the orders screen and waits for its main content. pick
 * opens the drawer with the home button, taps an item by its text and returns the intent that the
 * tap started.
 */
package ru.zenrenix.tmtaxicaller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.gui.forms.*;
import stubserver.StandInServer;

@RunWith(AppTestRunner.class)
public class DrawerTest {
    private ExistingOrdersActivity mMain;

    @Before
    public void setUp() {
        StandInServer.start();
        StandInServer.reset();
        mMain = Robolectric.buildActivity(ExistingOrdersActivity.class).setup().get();
        Ui.waitFor("main content", () -> mMain.findViewById(R.id.mainContent).isShown());
    }

    /**
     * Texts of the drawer items in adapter order.
     */
    private static List<String> items(Activity a) {
        ListView list = a.findViewById(R.id.drawerList);
        List<String> r = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            r.add(list.getAdapter().getItem(i).toString());
        return r;
    }

    /**
     * Clicks every item whose text matches, passing null for the view.
     */
    private static void choose(ListView list, String item) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().equals(item))
                list.performItemClick(null, i, i);
    }

    /** Opens the drawer from the home button and picks the item; returns the screen it started. */
    private static Intent pick(TaxiCallerActivity a, String item) {
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isNavigationDrawerOpened());
        choose(a.findViewById(R.id.drawerList), item);
        // Waits for the drawer to close before reading the started intent; null means the item
        // started no screen.
        Ui.waitFor("drawer closed", () -> !a.isNavigationDrawerOpened());
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void drawerOpensEveryScreenAndHidesTheCurrentOne() {
        // The orders screen lists no Orders item, since it is the current screen.
        assertEquals(List.of("Balance", "Profile", "Select city", "Select taxi service", "Exit"), items(mMain));
        Intent balance = pick(mMain, "Balance");
        assertEquals(BalanceInfoActivity.class.getName(), balance.getComponent().getClassName());
        assertEquals("Balance", Robolectric.buildActivity(BalanceInfoActivity.class, balance).setup().get().getTitle());

        Intent city = pick(mMain, "Select city");
        ListActivity cities = Robolectric.buildActivity(ListActivity.class, city).setup().get();
        choose(cities.findViewById(R.id.listView), "Shelbyville");
        // The city list's result goes back to the orders screen, so the services list that follows
        // belongs to Shelbyville.
        shadowOf(mMain).receiveResult(city, Activity.RESULT_OK, shadowOf(cities).getResultIntent());

        Intent service = pick(mMain, "Select taxi service");
        ListActivity services = Robolectric.buildActivity(ListActivity.class, service).setup().get();
        // A service of the chosen city appearing in the list shows that the city choice reached
        // the services screen.
        Ui.waitFor("services", () -> Ui.find(services.getWindow().getDecorView(), "Shelbyville Cabs") != null);

        Intent profile = pick(mMain, "Profile");
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, profile).setup().get();
        // On the profile screen Orders appears and Profile is left out.
        assertEquals(List.of("Orders", "Balance", "Select city", "Select taxi service", "Exit"), items(edit));
        Intent orders = pick(edit, "Orders");
        assertEquals(ExistingOrdersActivity.class.getName(), orders.getComponent().getClassName());
        assertTrue(orders.getBooleanExtra("without_dialog", false));
        // CLEAR_TOP makes the platform return to the existing orders screen and close the screens
        // above it instead of stacking another one.
        assertTrue((orders.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void backClosesTheDrawerFirst() {
        shadowOf(mMain).clickMenuItem(android.R.id.home);
        assertTrue(mMain.isNavigationDrawerOpened());
        // The first Back only closes the drawer; the second one finishes the screen.
        mMain.onBackPressed();
        assertFalse(mMain.isNavigationDrawerOpened());
        assertFalse(mMain.isFinishing());
        mMain.onBackPressed();
        assertTrue(mMain.isFinishing());
    }

    @Test
    public void exitAsksBeforeClosingAllScreens() {
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, pick(mMain, "Profile")).setup().get();
        // Exit starts no screen; it shows a confirmation dialog instead.
        assertNull(pick(edit, "Exit"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Ui.texts(dialog.getWindow().getDecorView()).contains("Close the app?"));
        Ui.click(dialog.getWindow().getDecorView(), "No");
        assertFalse(dialog.isShowing());
        // Answering No closes the dialog and leaves both screens open.
        assertFalse(edit.isFinishing() || mMain.isFinishing());

        pick(edit, "Exit");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive answer finishes the profile screen and the orders screen beneath it.
        Ui.waitFor("all screens closed", () -> edit.isFinishing() && mMain.isFinishing());
    }
}
