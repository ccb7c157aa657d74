/*
 * Checks what the balance screen shows for a signed-in client, a signed-out user and another
 * client, as the server's per-client values change. balance opens the drawer of an orders screen,
 * picks Balance, builds the started BalanceInfoActivity and returns its texts. Each call builds a
 * fresh screen, so values written with OrdersTest.put show up on the next call.
 */
package ru.zenrenix.tmtaxicaller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.List;

import ru.zenrenix.tmtaxicaller.gui.forms.BalanceInfoActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.ExistingOrdersActivity;
import stubserver.StandInServer;

@RunWith(AppTestRunner.class)
public class BalanceTest {
    @Before
    public void setUp() {
        StandInServer.start();
        StandInServer.reset();
    }

    /** Opens the balance screen from the drawer and returns what it shows once the client's numbers are in. */
    static List<String> balance(ExistingOrdersActivity a) {
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        OrdersTest.waitScreen(a, "Balance");
        OrdersTest.clickItem(a, "Balance");
        BalanceInfoActivity b = Robolectric.buildActivity(BalanceInfoActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // An adapter on the cashless list is taken as the sign that the client's numbers have
        // arrived.
        Ui.waitFor("balance", () -> ((ListView) b.findViewById(R.id.cashlessBalanceItems)).getAdapter() != null);
        return Ui.screen(b);
    }

    @Test
    public void homerSeesBonusAndCashlessLines() throws Exception {
        ExistingOrdersActivity a = Robolectric.buildActivity(ExistingOrdersActivity.class, OrdersTest.signIn(OrdersTest.HOMER)).setup().get();
        assertEquals(Arrays.asList("Bonus", "75.50", "Cashless balance", "150.00", "Cashless is used by default", "Balance"), balance(a));
        // Each pair is a key and a value written to HOMER's data on the server before the screen
        // is opened again.
        for (Object[] kv : new Object[][]{{"use_min_balance_for_use_bonus", true}, {"min_balance_for_use_bonus", 100}, {"use_max_bonus_sum", true},
                {"max_bonus_sum", 30}, {"use_min_balance_for_use_cashless", true}, {"min_balance_for_use_cashless", 200}, {"use_cashless", false}})
            OrdersTest.put(OrdersTest.HOMER, (String) kv[0], kv[1]);
        // 24.50 is 100 minus the 75.50 bonus, 50.00 is 200 minus the 150.00 cashless balance, and
        // 30.00 is max_bonus_sum; the default-cashless line is gone with use_cashless false.
        assertEquals(Arrays.asList("Bonus", "75.50", "24.50 left to use bonus", "At most 30.00 for one order", "Cashless balance", "150.00",
                "50.00 left to pay cashless", "Balance"), balance(a));
        OrdersTest.put(OrdersTest.HOMER, "min_balance_for_use_cashless", 100);
        OrdersTest.put(OrdersTest.HOMER, "use_min_balance", true);
        OrdersTest.put(OrdersTest.HOMER, "min_balance", -100);
        // Available 250.00 is the 150.00 balance above the -100 limit.
        assertTrue(balance(a).containsAll(Arrays.asList("Available: 250.00", "Limit: -100.00")));
        OrdersTest.put(OrdersTest.HOMER, "min_balance", 200);
        List<String> shown = balance(a);
        // With a 200 limit above the 150.00 balance, no Available line is shown.
        assertTrue(shown.contains("Limit: 200.00") && shown.stream().noneMatch(t -> t.startsWith("Available")));
    }

    @Test
    public void signedOutAndMargeSeeNoBalance() throws Exception {
        // Without sign-in, and for the second phone number, only the text Balance is on the
        // screen.
        assertEquals(Arrays.asList("Balance"), balance(OrdersTest.start()));
        ExistingOrdersActivity a = Robolectric.buildActivity(ExistingOrdersActivity.class, OrdersTest.signIn("15550002222")).setup().get();
        assertEquals(Arrays.asList("Balance"), balance(a));
    }
}
