/*
 * Robolectric tests of WebPlatformApi calls against StandInServer: the service list fetched by
 * group key, and push registration done by a signed-in app start followed by unregistration. Both
 * helpers clear the first slot of got, start the call and wait until its callback fills that slot.
 */
package ru.zenrenix.tmtaxicaller;

import static org.junit.Assert.*;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import ru.zenrenix.tmtaxicaller.api.WebPlatformApi;
import ru.zenrenix.tmtaxicaller.gui.forms.ExistingOrdersActivity;
import ru.zenrenix.tmtaxicaller.wrap.AppIdProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;
import stubserver.StandInServer;

@RunWith(AppTestRunner.class)
public class PlatformApiTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Shared callback output: slot 0 holds the status code (or -1 on error) and slot 1 the JSON
     * payload.
     */
    private final Object[] got = new Object[2];

    @Before
    public void setUp() {
        StandInServer.start();
        StandInServer.reset();
    }

    private void serviceList(String key) {
        got[0] = null;
        WebPlatformApi.getVirtualServiceList(app, key, 5000, (code, json) -> {
            // The payload is stored before the code, because the wait only watches slot 0 and must
            // find slot 1 already set once it ends.
            got[1] = json;
            got[0] = code;
        });
        Ui.waitFor("the service list", () -> got[0] != null);
    }

    private int unregister(String token) {
        got[0] = null;
        WebPlatformApi.unregisterPush(app, 5000, token, "springfield-taxi", new WebPlatformApi.SimpleResultListener() {
            public void onError() {
                got[0] = -1;
            }

            public void onResult(int code) {
                got[0] = code;
            }
        });
        Ui.waitFor("the unregistration", () -> got[0] != null);
        // Unboxes the stored code; -1 means onError was called.
        return (Integer) got[0];
    }

    @Test
    public void groupKeyGivesServiceListAndAnotherKeyTheErrorCode() throws Exception {
        // The app's own group key gets 200 with services and cities, while an unknown key gets 404
        // and no JSON.
        serviceList(app.getString(R.string.group_key));
        assertEquals(200, got[0]);
        JSONObject json = (JSONObject) got[1];
        assertEquals("shelbyville-taxi", json.getJSONArray("services").getJSONObject(1).getString("key"));
        assertEquals("Springfield", json.getJSONArray("cities").getJSONObject(0).getString("name"));
        serviceList("other-group");
        assertEquals(404, got[0]);
        assertNull(got[1]);
    }

    @Test
    public void signedInStartSetsLanguageAndRegistersPushThatUnregisters() throws Exception {
        SettingsProvider settings = new SettingsProvider(app);
        // With a stored auth token the launch follows the signed-in path, which registers the push
        // token under this app id.
        settings.setAuthToken("token");
        ExistingOrdersActivity a = StartTest.launch();
        StartTest.waitMain(a);
        String appId = AppIdProvider.getAppId(app), token = settings.getPushToken();
        assertEquals(appId, StandInServer.pushRegistrations().get(token).getString("app_id"));
        // Options arrive asynchronously after the launch, so the test waits before checking that
        // the language sent is the device's.
        Ui.waitFor("the options", () -> StandInServer.options(appId) != null);
        assertEquals(Locale.getDefault().getLanguage(), StandInServer.options(appId).getString("language"));
        assertEquals(200, unregister(token));
        assertFalse(StandInServer.pushRegistrations().containsKey(token));
        // Removing the same token a second time reports 404.
        assertEquals(404, unregister(token));
    }
}
