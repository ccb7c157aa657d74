package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Id of this installation: a random UUID made on first use and kept in the settings.
 */
public class AppIdProvider
{
    private static final String PREFERENCES_NAME = "settings";
    private static final String APP_ID_KEY = "app_id";

    /**
     * Synchronized so two first calls cannot each make and store a different id.
     */
    public static synchronized String getAppId(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String appId = preferences.getString(APP_ID_KEY, null);
        if (appId == null)
        {
            appId = UUID.randomUUID().toString();
            // apply writes to disk later but updates the in-memory preferences at once, so the
            // next call reads this id.
            preferences.edit().putString(APP_ID_KEY, appId).apply();
        }
        return appId;
    }
}
