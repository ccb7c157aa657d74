/*
 * Tests the screen that splits a bill between bonus and cash. It gets the bill, the current split
 * and the bonus limit as intent extras, and it returns the accepted split. setUp makes sure the
 * app's Customization settings are loaded, launching the orders screen the first time, because the
 * screen formats its numbers with them. edits joins the bonus text, cash text and both slider
 * positions into one string, so each assertion checks all four together.
 */
package ru.zenrenix.tmtaxicaller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import ru.zenrenix.tmtaxicaller.gui.forms.ChangeBillActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.ExistingOrdersActivity;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import stubserver.StandInServer;

/** The bonus/cash split of a 100.40 bill for a client with 75.50 bonus, as Bill starts it. */
@RunWith(AppTestRunner.class)
public class ChangeBillTest {
    /**
     * The screen under test; the float-format test replaces it with one built after reloading
     * settings.
     */
    ChangeBillActivity a;

    @Before
    public void setUp() {
        StandInServer.start();
        StandInServer.reset();
        // Customization keeps its loaded state across tests, so the orders screen has to be
        // launched only once to load it.
        if (!Customization.isLoaded()) {
            Robolectric.buildActivity(ExistingOrdersActivity.class).setup();
            Ui.waitFor("settings", Customization::isLoaded);
        }
        a = start(100.4);
    }

    ChangeBillActivity start(double tax) {
        // The whole bill starts as cash with no bonus, and maxBonus caps the bonus side at 75.5.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ChangeBillActivity.class).putExtra("orderTax", tax)
                .putExtra("currentBonus", 0.0).putExtra("currentCash", tax).putExtra("maxBonus", 75.5);
        return Robolectric.buildActivity(ChangeBillActivity.class, i).setup().get();
    }

    static void loadSettings() {
        // A one-element array lets the anonymous listener set the flag that the wait reads.
        boolean[] loaded = new boolean[1];
        Customization.load(RuntimeEnvironment.getApplication(), new Customization.LoadListener() {
            public void onSuccess(boolean loadedFromCache) { loaded[0] = true; }
            public void onError() { }
        });
        Ui.waitFor("settings", () -> loaded[0]);
    }

    SeekBar slider(int id) {
        return (SeekBar) a.findViewById(id);
    }

    String edits() {
        return ((EditText) a.findViewById(R.id.bonusValue)).getText() + " " + ((EditText) a.findViewById(R.id.cashValue)).getText()
                + " " + slider(R.id.bonusSlider).getProgress() + " " + slider(R.id.cashSlider).getProgress();
    }

    /** Touches the slider beyond its left or right end and lets go. */
    void drag(int id, boolean toEnd) {
        SeekBar s = slider(id);
        // Ten pixels beyond an end, so the touch lands past the track and the slider takes its
        // minimum or maximum.
        float x = toEnd ? s.getWidth() + 10 : -10;
        long t = SystemClock.uptimeMillis();
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5, 0));
        Ui.waitFor("idle", () -> true);
    }

    void accept() {
        Ui.click(a.getWindow().getDecorView(), "Accept");
    }

    @Test
    public void slidersKeepTheSumAndTheirEndsGiveTheExactLimits() {
        assertEquals("0.00 100.40 0 100", edits());
        // 24.90 is the least cash allowed: 100.40 minus the 75.50 bonus.
        assertTrue(Ui.screen(a).containsAll(Arrays.asList("75.50", "24.90", "100.40")));
        drag(R.id.cashSlider, false);
        // The cash slider's left end gives exactly 75.50 and 24.90, and progress keeps only the
        // whole part, 24.
        assertEquals("75.50 24.90 75 24", edits());
        drag(R.id.cashSlider, true);
        assertEquals("0.00 100.40 0 100", edits());
        // Pushing the bonus slider to its right end gives the same limits as the cash slider's
        // left end.
        drag(R.id.bonusSlider, true);
        assertEquals("75.50 24.90 75 24", edits());
        accept();
        assertTrue("a split that adds up is refused", a.isFinishing());
        Intent r = shadowOf(a).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(75.5, r.getDoubleExtra("currentBonus", 0), 1e-9);
        assertEquals(24.9, r.getDoubleExtra("currentCash", 0), 1e-9);
    }

    @Test
    public void aSplitIsAcceptedAsShownInAFormatOfFewerDecimals() throws Exception {
        // With one decimal the 100.45 bill shows as 100.5, and Accept must still take that split
        // even though 0.0 plus 100.5 is not 100.45.
        StandInServer.settings("springfield-taxi").put("float_format", "%.1f");
        try {
            loadSettings();
            a = start(100.45);
            assertEquals("0.0 100.5 0 100", edits());
            accept();
            assertTrue("the split shown is refused", a.isFinishing());
        } finally {
            StandInServer.reset();
            loadSettings();
        }
    }

    @Test
    public void typedValuesMoveTheOtherSideAndAnOutOfRangeValueIsRefused() {
        ((EditText) a.findViewById(R.id.bonusValue)).setText("30");
        // The typed field keeps its text as typed while the other side is recomputed and
        // formatted: 100.40 minus 30 is 70.40.
        assertEquals("30 70.40 30 70", edits());
        ((EditText) a.findViewById(R.id.cashValue)).setText("80.4");
        assertEquals("20.00 80.4 20 80", edits());
        ((EditText) a.findViewById(R.id.cashValue)).setText("20");
        // 20 cash is below the 24.90 minimum, so the bonus side and sliders stay at 20.00 and 80,
        // and the pair no longer adds up.
        assertEquals("20.00 20 20 80", edits());
        accept();
        assertFalse(a.isFinishing());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The refusal comes as a dialog with the invalid bonus-and-cash message, and the screen
        // stays open.
        assertTrue(Ui.texts(d.getWindow().getDecorView()).contains(a.getString(R.string.invalidBonusAndCashBalanceMessage)));
    }
}
