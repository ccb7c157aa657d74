package ru.zenrenix.tmtaxicaller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.tmtaxicaller.gui.forms.*;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;
import stubserver.StandInServer;

@RunWith(AppTestRunner.class)
public class SignInTest {
    private static final String HOMER = "15550001111", MARGE = "15550002222";
    private ActivityController<ExistingOrdersActivity> mMain;

    @Before
    public void setUp() {
        StandInServer.start();
        StandInServer.reset();
        mMain = Robolectric.buildActivity(ExistingOrdersActivity.class).setup();
        Ui.waitFor("main content", () -> mMain.get().findViewById(R.id.mainContent).isShown());
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    private static AlertDialog dialog(String text) {
        Ui.waitFor(text, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Ui.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static Intent next(Activity a) {
        Intent[] i = new Intent[1];
        Ui.waitFor("next screen", () -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
        return i[0];
    }

    private EditProfileActivity profile() {
        shadowOf(mMain.get()).clickMenuItem(android.R.id.home);
        ListView list = mMain.get().findViewById(R.id.drawerList);
        list.performItemClick(null, 1, 1);
        return Robolectric.buildActivity(EditProfileActivity.class, shadowOf(mMain.get()).getNextStartedActivity()).setup().get();
    }

    private static void save(EditProfileActivity p, String phone) {
        ((TextView) p.findViewById(R.id.phoneEdit)).setText(phone);
        Ui.click(root(p), "Save");
    }

    private static ConfirmAuthActivity codeScreen(EditProfileActivity p) {
        Intent intent = next(p);
        assertTrue(intent.getBooleanExtra("do_login", false));
        return Robolectric.buildActivity(ConfirmAuthActivity.class, intent).setup().get();
    }

    private static void commit(ConfirmAuthActivity a, String code) {
        ((TextView) a.findViewById(R.id.codeEdit)).setText(code);
        Ui.click(root(a), "Confirm");
    }

    private void signIn(ConfirmAuthActivity a, String phone) {
        commit(a, StandInServer.lastCode(phone));
        mMain.newIntent(next(a));
    }

    @Test
    public void rightCodeSignsInAndShowsTheOrders() throws Exception {
        StandInServer.putData("orders", "[{order_id:7,state:'new',phone:'" + HOMER + "',source_time:'',is_prior:false,"
                + "source:{address:'Main Street, 1',city:'Springfield',lat:39.78,lon:-89.65},addresses:[]}]");
        EditProfileActivity p = profile();
        save(p, "555");
        Ui.waitFor("bad phone", () -> "Invalid phone number".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(p).getNextStartedActivity());
        save(p, HOMER);
        signIn(codeScreen(p), HOMER);
        assertNotNull(new SettingsProvider(p).getAuthToken());
        Ui.waitFor("orders", () -> Ui.find(root(mMain.get()), "Main Street, 1") != null);
        assertTrue(Ui.screen(mMain.get()).toString().contains("Looking for a car"));
    }

    @Test
    public void emptyCodeGivesTheWarning() {
        EditProfileActivity p = profile();
        save(p, HOMER);
        ConfirmAuthActivity a = codeScreen(p);
        commit(a, "  ");
        AlertDialog d = dialog("Enter the code from the SMS");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitFor("closed", () -> !d.isShowing());
        assertFalse(a.isFinishing());
    }

    @Test
    public void wrongCodeWaitsThenAsksForANewCode() {
        EditProfileActivity p = profile();
        save(p, HOMER);
        ConfirmAuthActivity a = codeScreen(p);
        String code = StandInServer.lastCode(HOMER);
        commit(a, code.equals("0000") ? "1111" : "0000");
        AlertDialog d = dialog("Send code");
        Button send = d.getButton(DialogInterface.BUTTON_POSITIVE);
        TextView time = d.findViewById(R.id.time);
        assertFalse(send.isEnabled());
        assertTrue(time.getText().toString(), time.getText().toString().matches("You can ask for a new code in [01]:\\d\\d"));
        send.performClick();
        assertTrue(d.isShowing());

        new SettingsProvider(a).setLastSmsRequestTime(System.currentTimeMillis() - 60000);
        Ui.waitFor("wait over", () -> send.isEnabled() && time.getText().toString().startsWith("The code is wrong"));
        send.performClick();
        Ui.waitFor("new code", () -> "A new code was sent".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(d.isShowing());
        assertEquals("", ((TextView) a.findViewById(R.id.codeEdit)).getText().toString());
        signIn(a, HOMER);
    }

    @Test
    public void otherSignInErrorsAreShown() {
        EditProfileActivity p = profile();
        save(p, HOMER);
        ConfirmAuthActivity a = codeScreen(p);
        StandInServer.stop();
        commit(a, StandInServer.lastCode(HOMER));
        Ui.waitFor("error", () -> "No connection to the server".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void backAsksBeforeLeaving() {
        EditProfileActivity p = profile();
        save(p, HOMER);
        ConfirmAuthActivity a = codeScreen(p);
        a.onBackPressed();
        Ui.click(dialog("Leave without confirming? The profile data will be lost.").getWindow().getDecorView(), "No");
        assertFalse(a.isFinishing());
        a.onBackPressed();
        Ui.click(dialog("Leave without confirming? The profile data will be lost.").getWindow().getDecorView(), "Yes");
        assertTrue(a.isFinishing());
    }

    @Test
    public void changedPhoneWhileSignedInAsksFirst() {
        EditProfileActivity p = profile();
        save(p, HOMER);
        signIn(codeScreen(p), HOMER);
        save(p, MARGE);
        Ui.click(dialog("A new phone number needs a new confirmation. Continue?").getWindow().getDecorView(), "No");
        assertNull(shadowOf(p).getNextStartedActivity());
        assertEquals(HOMER, new SettingsProvider(p).getPhone());
        save(p, MARGE);
        Ui.click(dialog("A new phone number needs a new confirmation. Continue?").getWindow().getDecorView(), "Yes");
        Ui.waitFor("too early", () -> "A new code can be asked for once a minute".equals(ShadowToast.getTextOfLatestToast()));

        new SettingsProvider(p).setLastSmsRequestTime(0);
        save(p, MARGE);
        Ui.click(dialog("A new phone number needs a new confirmation. Continue?").getWindow().getDecorView(), "Yes");
        codeScreen(p);
        assertNotNull(StandInServer.lastCode(MARGE));
    }
}
