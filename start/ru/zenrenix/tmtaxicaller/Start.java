package ru.zenrenix.tmtaxicaller;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ru.zenrenix.tmtaxicaller.gui.forms.ExistingOrdersActivity;
import stubserver.StandInServer;

/**
 * The start: the stand-in server and the launcher screen under Robolectric; prints what the
 * screen shows once the app has loaded its taxi service (or what went wrong).
 */
@RunWith(AppTestRunner.class)
public class Start {
    @Test
    public void start() {
        StandInServer.start();
        final ExistingOrdersActivity activity = Robolectric.buildActivity(ExistingOrdersActivity.class).setup().get();
        Ui.waitFor("the launcher to load", () -> activity.findViewById(R.id.splashImage).getVisibility() != android.view.View.VISIBLE
                || ShadowDialog.getLatestDialog() != null);
        System.out.println("=== " + activity.getTitle() + " ===");
        for (String text : Ui.screen(activity))
            System.out.println(text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("[dialog] " + Ui.texts(dialog.getWindow().getDecorView()));
    }
}
