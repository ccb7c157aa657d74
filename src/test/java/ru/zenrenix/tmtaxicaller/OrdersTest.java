/*
 * Robolectric tests that drive the orders screen against StandInServer from sign-in to trip end.
 * signIn walks the profile and confirmation screens and returns the intent that reopens the orders
 * list. order creates trips through ApiCaller, and move changes their state the way the dispatcher
 * does. The tests then check the screen text, OrderInfoService, the bill-change screen, rating and
 * the exit path. Server calls answer asynchronously, so every helper blocks on Ui.waitFor until
 * the result it needs has arrived.
 */
package ru.zenrenix.tmtaxicaller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gc.materialdesign.views.Slider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.tmtaxicaller.api.ApiCaller;
import ru.zenrenix.tmtaxicaller.gui.forms.ChangeBillActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.ConfirmAuthActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.EditProfileActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.ExistingOrdersActivity;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;
import stubserver.StandInServer;

@RunWith(AppTestRunner.class)
public class OrdersTest {
    /**
     * Phone of the client every test signs in as; it is also the key passed to
     * StandInServer.lastCode and to the client record that put and stand read or change.
     */
    static final String HOMER = "15550001111";

    /**
     * Runs before every test: StandInServer is started and then reset, and each test's order ids
     * and balances depend on that starting point.
     */
    @Before
    public void setUp() {
        StandInServer.start();
        StandInServer.reset();
    }

    /**
     * setup() runs the whole create/start/resume sequence, but the content only shows after an
     * asynchronous load, so the helper waits for mainContent before returning.
     */
    static ExistingOrdersActivity start() {
        ExistingOrdersActivity a = Robolectric.buildActivity(ExistingOrdersActivity.class).setup().get();
        Ui.waitFor("main content", () -> a.findViewById(R.id.mainContent).isShown());
        return a;
    }

    /** Starts the app, signs in as a new user would and returns the intent that shows the orders screen again. */
    static Intent signIn(String phone) {
        // The returned activity is discarded; only the side effects of a first launch are needed
        // before the profile screen is opened.
        start();
        EditProfileActivity profile = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        ((EditText) profile.findViewById(R.id.phoneEdit)).setText(phone);
        profile.findViewById(R.id.saveButton).performClick();
        // peek only checks that the confirmation screen was requested, without taking the intent;
        // get on the next line takes it, so the confirm activity is built with its extras.
        Ui.waitFor("code", () -> shadowOf(profile).peekNextStartedActivity() != null);
        ConfirmAuthActivity confirm = Robolectric.buildActivity(ConfirmAuthActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        ((EditText) confirm.findViewById(R.id.codeEdit)).setText(StandInServer.lastCode(phone));
        // The commit handler is called directly with a null view instead of clicking a button.
        confirm.handleCommit(null);
        Ui.waitFor("sign-in", () -> shadowOf(confirm).peekNextStartedActivity() != null);
        return shadowOf(confirm).getNextStartedActivity();
    }

    /** Creates an order of the signed-in client on the stand-in (prior when time is given) and returns its id. */
    static int order(String time) throws Exception {
        JSONObject place = new JSONObject().put("address", "Main Street, 1").put("city", "Springfield").put("lat", 44.05).put("lon", -123.03);
        // is_prior is true exactly when a time is given: "" makes an order for now, and
        // "20300102101500" makes a prior one. The destination is a fresh copy of the source,
        // re-parsed from its text, so replacing its address leaves the source unchanged.
        JSONObject o = new JSONObject().put("source_time", time).put("is_prior", !time.isEmpty()).put("source", place)
                .put("addresses", new JSONArray().put(new JSONObject(place.toString()).put("address", "Central Station")));
        // A one-element array lets the lambda store the id. optInt yields 0 when order_id is
        // absent, so the wait below keeps looping until a positive id comes back.
        int[] id = {0};
        ApiCaller.callTaxiApi(RuntimeEnvironment.getApplication(), "POST", "create_order", o, (code, json) -> id[0] = json.optJSONObject("data").optInt("order_id"));
        Ui.waitFor("order", () -> id[0] > 0);
        return id[0];
    }

    /** Moves an order as the dispatcher would. */
    static void move(int id, String state, String extra) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://localhost:18443/stub/order").openConnection();
        c.setDoOutput(true);
        // extra is appended verbatim after the state, so it must start with a comma: id 7,
        // "finished" and ",\"sum\":80" give {"order_id":7,"state":"finished","sum":80}.
        c.getOutputStream().write(("{\"order_id\":" + id + ",\"state\":\"" + state + "\"" + extra + "}").getBytes());
        // getResponseCode sends the request and blocks for the answer; anything other than 200
        // fails the test.
        assertEquals(200, c.getResponseCode());
    }

    /**
     * Calls a public static StandInServer method by reflection: with no arguments when arg is
     * null, otherwise with one String. A result that prints as a JSON array is wrapped as
     * {"a":[...]}, so callers read it with getJSONArray("a"). Any failure becomes an
     * AssertionError, which fails the test.
     */
    static JSONObject stand(String method, Object arg) {
        try {
            Object o = arg == null ? StandInServer.class.getMethod(method).invoke(null) : StandInServer.class.getMethod(method, String.class).invoke(null, arg);
            return new JSONObject(o.toString().startsWith("[") ? "{\"a\":" + o + "}" : o.toString());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static List<String> waitScreen(ExistingOrdersActivity a, String text) {
        // contains on the list compares whole strings, so text must equal one screen element
        // exactly. The snapshot is then taken again and returned.
        Ui.waitFor(text, () -> Ui.screen(a).contains(text));
        return Ui.screen(a);
    }

    static void put(String phone, String key, Object value) throws Exception {
        // Fetches the server's client record for the phone, then calls put(key, value) on it; the
        // tests use this to change bonus_balance in the middle of a flow.
        Object c = StandInServer.class.getMethod("client", String.class).invoke(null, phone);
        c.getClass().getMethod("put", String.class, Object.class).invoke(c, key, value);
    }

    static ServiceController<OrderInfoService> runService(Activity a) {
        // Registers OrderInfoService as running in the shadow ActivityManager, so app code that
        // looks for running services finds it. The service is then built and only created, not
        // started.
        ActivityManager am = (ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(RuntimeEnvironment.getApplication(), OrderInfoService.class);
        shadowOf(am).setServices(Collections.singletonList(info));
        return Robolectric.buildService(OrderInfoService.class).create();
    }

    @Test
    public void ordersFollowTheStandIn() throws Exception {
        Intent main = signIn(HOMER);
        // One order for now and one prior order; the "10:15" check below matches the time part of
        // the prior order's string.
        int now = order("");
        int prior = order("20300102101500");
        ExistingOrdersActivity a = Robolectric.buildActivity(ExistingOrdersActivity.class, main).setup().get();
        List<String> screen = waitScreen(a, "Prior order");
        assertTrue(screen.contains("Looking for a car now"));
        assertTrue(screen.stream().anyMatch(t -> t.contains("10:15")));
        // Opening the list must have requested OrderInfoService.
        assertEquals(OrderInfoService.class.getName(), shadowOf(a.getApplication()).getNextStartedService().getComponent().getClassName());
        ServiceController<OrderInfoService> service = runService(a);
        move(now, "crew_assigned", "");
        // Advances the main looper's clock by five seconds so that delayed tasks posted to it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(waitScreen(a, "A car is on its way").contains("Looking for a car now"));
        move(now, "aborted", "");
        move(prior, "finished", ",\"sum\":80");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Once one order is aborted and the other finished, nothing is left in progress and the
        // service must stop itself.
        Ui.waitFor("service stops", () -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(waitScreen(a, "Order cancelled").contains("Trip finished"));
    }

    @Test
    public void billSplitAndCheckout() throws Exception {
        Intent main = signIn(HOMER);
        int id = order("");
        // A sum of 120, trip_time 75 and trip_distance 9 should render as "120.00 rub.", "1 h 15
        // min" and "9 km".
        move(id, "calc_completed", ",\"sum\":120,\"trip_time\":75,\"trip_distance\":9");
        ExistingOrdersActivity a = Robolectric.buildActivity(ExistingOrdersActivity.class, main).setup().get();
        List<String> screen = waitScreen(a, "Please pay for the trip");
        assertTrue(screen.containsAll(Arrays.asList("120.00 rub.", "1 h 15 min", "9 km", "Cash", "Bonus", "0.00 rub.", "75.50")));
        a.findViewById(R.id.headerLayout).performClick();
        // Clicking the header opens ChangeBillActivity, and the order sum travels in the orderTax
        // extra.
        Intent change = shadowOf(a).getNextStartedActivity();
        assertEquals(120, change.getDoubleExtra("orderTax", 0), 0);
        ChangeBillActivity c = Robolectric.buildActivity(ChangeBillActivity.class, change).setup().get();
        ((Slider) c.findViewById(R.id.bonusSlider)).setValue(75);
        // Cash is the sum minus the bonus part: 120 - 75.50 = 44.50.
        assertEquals(Arrays.asList("75.50", "44.50"), Arrays.asList(text(c, R.id.bonusValue), text(c, R.id.cashValue)));
        ((EditText) c.findViewById(R.id.bonusValue)).setText("50");
        // Typing 50 as the bonus leaves 120 - 50 = 70.00 to pay in cash.
        assertEquals("70.00", text(c, R.id.cashValue));
        Ui.click(c.getWindow().getDecorView(), "Accept");
        // Hands the bill screen's result back to the orders activity as if the bill screen had
        // closed.
        shadowOf(a).receiveResult(change, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        assertTrue(Ui.screen(a).containsAll(Arrays.asList("70.00 rub.", "50.00 rub.")));
        View before = ((ViewGroup) a.findViewById(R.id.ordersLayout)).getChildAt(0);
        // UPDATE_ACTION makes the list rebuild. The wait watches for the first row to become a new
        // view, then checks that the chosen split survived the reload.
        a.sendBroadcast(new Intent(OrderInfoService.UPDATE_ACTION).setPackage(a.getPackageName()));
        Ui.waitFor("reload", () -> ((ViewGroup) a.findViewById(R.id.ordersLayout)).getChildAt(0) != before);
        assertTrue(Ui.screen(a).containsAll(Arrays.asList("70.00 rub.", "50.00 rub.")));
        // A balance of 10 is below the 50 bonus chosen, so the server refuses to settle the order.
        put(HOMER, "bonus_balance", 10);
        Ui.click(a.getWindow().getDecorView(), "Pay");
        Ui.waitFor("refusal", () -> "The order cannot be settled".equals(ShadowToast.getTextOfLatestToast()));
        put(HOMER, "bonus_balance", 75.5);
        Ui.click(a.getWindow().getDecorView(), "Pay");
        waitScreen(a, "Trip finished");
        JSONObject bill = stand("orders", null).getJSONArray("a").getJSONObject(0).getJSONObject("bill");
        assertEquals(Arrays.asList(50.0, 70.0), Arrays.asList(bill.getDouble("bonus_sum"), bill.getDouble("cash_sum")));
        // The client pays 50 of the 75.5 bonus: 75.5 - 50 = 25.5 remains.
        assertEquals(25.5, stand("client", HOMER).getDouble("bonus_balance"), 0.001);
        // A late result from the bill screen must not undo the finished state.
        shadowOf(a).receiveResult(change, Activity.RESULT_OK, shadowOf(c).getResultIntent());
        assertTrue(Ui.screen(a).contains("Trip finished"));
    }

    @Test
    public void finishedOrderIsRatedOnce() throws Exception {
        Intent main = signIn(HOMER);
        int id = order("");
        // A sum of 95.5, 25 minutes and 6 km should show as "95.50 rub.", "25 min" and "6 km".
        move(id, "finished", ",\"sum\":95.5,\"trip_time\":25,\"trip_distance\":6");
        ActivityController<ExistingOrdersActivity> ac = Robolectric.buildActivity(ExistingOrdersActivity.class, main).setup();
        ExistingOrdersActivity a = ac.get();
        assertTrue(waitScreen(a, "Trip finished").containsAll(Arrays.asList("Sum", "95.50 rub.", "25 min", "6 km")));
        // performClick returns true only while a click listener is attached. After the first
        // rating is stored, the other smiles no longer react.
        assertTrue(a.findViewById(R.id.smilePlus).performClick());
        Ui.waitFor("rating", () -> rating() == 5);
        assertFalse(a.findViewById(R.id.smileMinus).performClick());
        a.findViewById(R.id.newOrderButton).performClick();
        Intent again = shadowOf(a).getNextStartedActivity();
        assertEquals(ExistingOrdersActivity.class.getName(), again.getComponent().getClassName());
        View before = ((ViewGroup) a.findViewById(R.id.ordersLayout)).getChildAt(0);
        // Delivers the new-order intent to the existing activity instead of building a second one,
        // then waits for the list to rebuild.
        ac.newIntent(again);
        Ui.waitFor("reload", () -> ((ViewGroup) a.findViewById(R.id.ordersLayout)).getChildAt(0) != before);
        assertFalse(a.findViewById(R.id.smileNeutral).performClick());
        // Rating again after the reload is still refused, so the stored rating stays 5.
        assertEquals(5, rating());
    }

    static int rating() {
        // Reads the rating of the first order on the server; optInt gives 0 while none is stored.
        return stand("orders", null).optJSONArray("a").optJSONObject(0).optInt("rating");
    }

    @Test
    public void exitStopsServiceAndClosesApp() throws Exception {
        Intent main = signIn(HOMER);
        order("");
        ExistingOrdersActivity a = Robolectric.buildActivity(ExistingOrdersActivity.class, main).setup().get();
        waitScreen(a, "Looking for a car now");
        ServiceController<OrderInfoService> service = runService(a);
        // The home item opens the drawer, which holds the Exit entry.
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        waitScreen(a, "Exit");
        clickItem(a, "Exit");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the exit asks OrderInfoService to stop, but the activity only finishes after
        // the service is destroyed.
        assertEquals(OrderInfoService.class.getName(), shadowOf(a.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertFalse(a.isFinishing());
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        // After exit, the stored exit setting is false.
        assertFalse(new SettingsProvider(a).getExitSetting());
    }

    /** Picks an item of the drawer as a person would. */
    static void clickItem(Activity a, String item) {
        // Finds the drawer row by its text and clicks it through the list, with its real position,
        // so the list's item listener runs; idling lets the resulting work finish.
        View v = Ui.find(a.getWindow().getDecorView(), item);
        ListView list = a.findViewById(R.id.drawerList);
        list.performItemClick(v, list.getPositionForView(v), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
