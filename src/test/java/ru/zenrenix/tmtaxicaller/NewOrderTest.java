/*
 * Builds orders through the new-order screen against StandInServer and checks both the cards the
 * screen shows and the order the server receives. open starts from the orders screen and can sign
 * in through the app's own SMS flow, using the code the server recorded. It keeps the new-order
 * screen's controller in mController. click taps a card by its text, and pick completes an address
 * screen that the card opened and hands the result back. setTime and ok drive the time dialog and
 * the other dialogs. pick and click both rely on the order screen that open set up.
 */
package ru.zenrenix.tmtaxicaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TimePicker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.tmtaxicaller.gui.forms.ExistingOrdersActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.FromAddressDetailsActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.SelectAddressActivity;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.CrewCache;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;
import stubserver.StandInServer;

@RunWith(AppTestRunner.class)
public class NewOrderTest {
    /**
     * Kept so that pick can stop and restart the order screen around the result it delivers.
     */
    private ActivityController<NewOrderInfoActivity> mController;
    private Activity mOrder;

    @Before
    public void setUp() {
        StandInServer.start();
        StandInServer.reset();
    }

    @Test
    public void cardsFollowTheSettings() throws Exception {
        set("use_stops", false);
        List<String> cards = Ui.screen(open(false));
        assertTrue(cards.toString(), cards.contains("Now") && !cards.contains("Stops"));
        set("use_stops", true);
        set("use_prior_orders", false);
        cards = Ui.screen(open(false));
        assertTrue(cards.toString(), !cards.contains("Now") && cards.contains("Stops"));
    }

    @Test
    public void composedOrderReachesTheServer() throws Exception {
        open(true);
        // Ordering with no pickup address is refused with a dialog naming the missing address.
        click("Order");
        assertTrue(Ui.texts(dialog().getWindow().getDecorView()).contains("Enter the address to pick you up from"));
        dialog().dismiss();

        click("Not specified");
        // Typing "Mai" lists the street, tapping it lists the house, and tapping the house
        // finishes the screen.
        pick("Mai", "Main Street", "Main Street, 5");
        click("Entrance, apartment, comment");
        // The details screen is built from the request the click just started; it is peeked so
        // that the intent stays queued for receiveResult below.
        Activity details = Robolectric.buildActivity(FromAddressDetailsActivity.class, shadowOf(mOrder).peekNextStartedActivity()).setup().get();
        ((EditText) details.findViewById(R.id.entranceEdit)).setText("2");
        ((EditText) details.findViewById(R.id.commentEdit)).setText("Ring twice");
        Ui.click(details.getWindow().getDecorView(), "Done");
        shadowOf(mOrder).receiveResult(shadowOf(mOrder).getNextStartedActivity(), Activity.RESULT_OK, shadowOf(details).getResultIntent());
        // With the pickup now filled in, this "Not specified" is the destination card.
        click("Not specified");
        pick("Cen", "Central Station", "Central Station");

        click("Stops");
        View stops = dialog().getWindow().getDecorView();
        // Two stops are added and one is removed, leaving one stop whose address is then chosen in
        // the dialog.
        Ui.click(stops, "Add stop");
        Ui.click(stops, "Add stop");
        assertEquals(2, Collections.frequency(Ui.texts(stops), "Remove"));
        Ui.click(stops, "Remove");
        assertEquals(1, Collections.frequency(Ui.texts(stops), "Remove"));
        Ui.click(stops, "Not specified");
        pick("Oak", "Oak Road", "Oak Road, 7");
        assertTrue(Ui.texts(stops).contains("Oak Road, 7"));
        dialog().dismiss();

        // Two days ahead at 10:30:00, far enough ahead to make the order a prior one.
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 2);
        later.set(Calendar.HOUR_OF_DAY, 10);
        later.set(Calendar.MINUTE, 30);
        later.set(Calendar.SECOND, 0);
        setTime(later);

        click("Car");
        Dialog crew = dialog();
        // One car group and one requirement are chosen, and they show on the card as two lines.
        Ui.click(crew.getWindow().getDecorView(), "Comfort");
        Ui.click(crew.getWindow().getDecorView(), "Non-smoking driver");
        ok(crew);

        List<String> cards = Ui.screen(mOrder);
        assertTrue(cards.toString(), cards.containsAll(List.of("Main Street, 5", "entrance 2, Ring twice", "Central Station",
                "Oak Road, 7", "Comfort\nNon-smoking driver")));
        // The time card shows the date with the time 10:30 AM.
        assertTrue(cards.toString(), cards.stream().anyMatch(card -> card.matches("\\d+/\\d+/\\d+ 10:30 AM")));
        click("Order");
        // The wait ends when the server holds exactly one order.
        Ui.waitFor("the order on the server", () -> StandInServer.orders().length() == 1);
        JSONObject order = StandInServer.orders().getJSONObject(0);
        JSONObject source = order.getJSONObject("source");
        assertEquals("Main Street, 5", source.getString("address"));
        assertEquals(44.05, source.getDouble("lat"), 1e-6);
        assertEquals("2", source.getString("entrance"));
        assertEquals("Ring twice", order.getString("comment"));
        JSONArray addresses = order.getJSONArray("addresses");
        // Stops come first in addresses and the destination last, each with its own coordinates.
        assertEquals("Oak Road, 7", addresses.getJSONObject(0).getString("address"));
        assertEquals("Central Station", addresses.getJSONObject(1).getString("address"));
        assertEquals(44.052, addresses.getJSONObject(1).getDouble("lat"), 1e-6);
        assertTrue(order.getBoolean("is_prior"));
        // source_time is parsed in the default time zone with the pattern yyyyMMddHHmmss and must
        // land within a minute of the time set.
        long sourceTime = new SimpleDateFormat("yyyyMMddHHmmss").parse(order.getString("source_time")).getTime();
        assertEquals(later.getTimeInMillis(), sourceTime, 60000);
        // The car dialog's choices arrive as a crew group id and an array of requirement ids.
        assertEquals(2, order.getInt("crew_group"));
        assertEquals("[3]", order.getJSONArray("requirements").toString());
        // After the order is placed, the screen starts the orders screen.
        Ui.waitFor("the orders screen", () -> shadowOf(mOrder).peekNextStartedActivity() != null);
        assertEquals(ExistingOrdersActivity.class.getName(), shadowOf(mOrder).getNextStartedActivity().getComponent().getClassName());
    }

    /** The service counts a time closer than its prior_to_current_before_minutes (30) as a current order. */
    @Test
    public void aTimeSoonIsACurrentOrder() throws Exception {
        open(true);
        click("Not specified");
        pick("Cen", "Central Station", "Central Station");
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 10);
        // 10 minutes ahead is under the 30-minute threshold, so is_prior must be false.
        setTime(soon);
        click("Order");
        Ui.waitFor("the order on the server", () -> StandInServer.orders().length() == 1);
        assertFalse(StandInServer.orders().getJSONObject(0).getBoolean("is_prior"));
    }

    private void setTime(Calendar time) {
        click("Now");
        Dialog dialog = dialog();
        Ui.click(dialog.getWindow().getDecorView(), "Now");
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) dialog.findViewById(R.id.timePicker)).setHour(time.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) dialog.findViewById(R.id.timePicker)).setMinute(time.get(Calendar.MINUTE));
        ok(dialog);
    }

    /** The launcher, optionally a real sign-in of Homer, then the new order screen once the car groups are known. */
    private Activity open(boolean signIn) {
        Activity main = Robolectric.buildActivity(ExistingOrdersActivity.class).setup().get();
        // Also waits for CrewCache to hold crew groups, so that the Car dialog has groups to show.
        Ui.waitFor("main screen", () -> Ui.find(main.getWindow().getDecorView(), "New order") != null
                && !CrewCache.instance(main).getCrewGroups().isEmpty());
        if (signIn) {
            // The phone number is stored first; startAuth asks the server for an SMS code for it.
            new SettingsProvider(main).setPhone("15550001111");
            ApiWrapper.startAuth(main, new ApiWrapper.StartAuthListener() {
                public void onTooOftenSmsQuery() {
                }

                public boolean onSuccess() {
                    return true;
                }
            });
            // The server records the code it sent, which lets the test finish sign-in without a
            // real SMS.
            Ui.waitFor("SMS code", () -> StandInServer.lastCode("15550001111") != null);
            ApiWrapper.finishAuth(main, StandInServer.lastCode("15550001111"), new ApiWrapper.FinishAuthListener() {
                public void onBeforeUpdateToken() {
                }

                public void onSuccess() {
                }

                public boolean onError(int errorType) {
                    return false;
                }
            });
            // Sign-in counts as done once an auth token is stored.
            Ui.waitFor("token", () -> new SettingsProvider(main).getAuthToken() != null);
        }
        Ui.click(main.getWindow().getDecorView(), "New order");
        mController = Robolectric.buildActivity(NewOrderInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        mOrder = mController.get();
        return mOrder;
    }

    /** A tap on a text lands on the nearest view that takes clicks, as a finger's would. */
    private void click(String text) {
        View view = Ui.find(mOrder.getWindow().getDecorView(), text);
        // Climbs from the text's view to its first clickable ancestor.
        while (view != null && !view.isClickable())
            view = (View) view.getParent();
        // performClick returns true only when a click listener ran, so a tap on a view with no
        // listener fails here.
        assertTrue(text + " in " + Ui.screen(mOrder), view != null && view.performClick());
        Ui.waitFor("tap", () -> true);
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the dialog to close ensures the screen's handling of the positive button has
        // run.
        Ui.waitFor("dialog closed", () -> !dialog.isShowing());
    }

    /** Types into the address screen the card opened, taps the suggestions in turn and hands the choice back. */
    private void pick(String text, String... taps) {
        SelectAddressActivity select = Robolectric.buildActivity(SelectAddressActivity.class, shadowOf(mOrder).peekNextStartedActivity()).setup().get();
        ListView list = select.findViewById(R.id.suggestList);
        ((EditText) select.findViewById(R.id.addressEdit)).setText(text);
        // Holds the adapter of the previous step, so each wait needs a new list and not the one
        // just tapped.
        ListAdapter[] shown = {null};
        for (String tap : taps) {
            Ui.waitFor(tap, () -> list.getAdapter() != shown[0] && items(list).contains(tap));
            shown[0] = list.getAdapter();
            shadowOf(list).performItemClick(items(list).indexOf(tap));
        }
        // The last tap must finish the screen.
        Ui.waitFor("address chosen", select::isFinishing);
        // The order screen is paused and stopped before the result arrives and restarted
        // afterwards, as an activity is when another screen covered it.
        mController.pause().stop();
        shadowOf(mOrder).receiveResult(shadowOf(mOrder).getNextStartedActivity(), Activity.RESULT_OK, shadowOf(select).getResultIntent());
        mController.restart().resume();
    }

    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        // With no adapter the result is an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            items.add(list.getAdapter().getItem(i).toString());
        return items;
    }

    /**
     * Writes one key of the springfield-taxi settings; call it before open builds the screens.
     */
    private static void set(String key, Object value) throws Exception {
        StandInServer.settings("springfield-taxi").put(key, value);
    }
}
