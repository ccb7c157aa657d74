package ru.zenrenix.tmtaxicaller;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ru.zenrenix.tmtaxicaller.gui.forms.ExistingOrdersActivity;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;
import stubserver.StandInServer;

@RunWith(AppTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        StandInServer.start();
        StandInServer.reset();
    }

    static ExistingOrdersActivity launch() {
        return Robolectric.buildActivity(ExistingOrdersActivity.class).setup().get();
    }

    static void waitMain(ExistingOrdersActivity a) {
        Ui.waitFor("the main screen", () -> a.findViewById(R.id.mainContent).isShown());
    }

    /** The next dialog shown after the given one. */
    private static AlertDialog dialog(Dialog before) {
        Ui.waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> texts(Dialog d) {
        return Ui.texts(d.getWindow().getDecorView());
    }

    @Test
    public void startLoadsServiceSettingsAndShowsMainScreen() throws Exception {
        StandInServer.settings("springfield-taxi").put("min_chars_for_search", 4);
        ExistingOrdersActivity a = launch();
        assertTrue(a.findViewById(R.id.splashImage).isShown());
        waitMain(a);
        assertFalse(a.findViewById(R.id.splashImage).isShown());
        assertTrue(Ui.screen(a).contains("New order"));
        assertEquals("springfield-taxi", ServiceListProvider.instance().getLastProgramKey());
        assertEquals(4, Customization.getMinCharsForSearch());
    }

    @Test
    public void networkErrorRetriesOnceBackAndExitCloses() {
        StandInServer.stop();
        ExistingOrdersActivity a = launch();
        AlertDialog d = dialog(null);
        assertTrue(texts(d).contains("No connection to the server"));
        StandInServer.start();
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitMain(a);
        assertFalse(d.isShowing());

        StandInServer.stop();
        ExistingOrdersActivity b = launch();
        d = dialog(d);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitFor("the app to close", () -> a.isFinishing() && b.isFinishing());
    }

    @Test
    public void unusableListDeprecatedVersionAndDisabledServiceShowTheirMessages() throws Exception {
        StandInServer.putData("services", "[]");
        ExistingOrdersActivity a = launch();
        Dialog d = dialog(null);
        assertTrue(texts(d).contains("The service list cannot be used"));
        assertFalse(a.findViewById(R.id.mainContent).isShown());

        StandInServer.reset();
        StandInServer.settings("springfield-taxi").put("version", 2);
        launch();
        d = dialog(d);
        assertTrue(texts(d).contains("This version of the app is out of date. Please update it."));

        StandInServer.reset();
        StandInServer.settings("springfield-taxi").put("service_status", "Disabled");
        launch();
        d = dialog(d);
        assertTrue(texts(d).contains("The taxi service is not available now."));
    }

    @Test
    public void unansweredSettingsComeFromTheKeptCopyElseTheStartFails() throws Exception {
        String noSettings = "[{key:'springfield-taxi',name:'Springfield Taxi',cities:['Springfield']}]";
        StandInServer.putData("services", noSettings);
        launch();
        assertTrue(texts(dialog(null)).contains("No connection to the server"));
        StandInServer.reset();
        waitMain(launch());
        StandInServer.putData("services", noSettings);
        waitMain(launch());
        assertEquals(3, Customization.getMinCharsForSearch());
    }
}
