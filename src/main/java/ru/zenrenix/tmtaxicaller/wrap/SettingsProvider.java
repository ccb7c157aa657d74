/*
 * Wraps the "settings" SharedPreferences file with a getter and setter per stored value. Instances
 * are made on demand wherever a value is needed; all of them read the same file, so a value
 * written through one is seen by the others. Each setter commits with apply(), which updates
 * memory at once and writes to disk in the background.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * The app's stored settings (SharedPreferences); a value never set reads as null (0 for the time,
 * false for the exit flag).
 */
public class SettingsProvider
{
    private static final String PREFERENCES_NAME = "settings";
    private static final String AUTH_TOKEN_KEY = "auth_token";
    private static final String EXIT_KEY = "exit";
    private static final String PHONE_KEY = "phone";
    private static final String NAME_KEY = "name";
    private static final String LAST_PROGRAM_KEY_KEY = "last_program_key";
    private static final String SELECTED_CITY_KEY = "selected_city";
    private static final String PUSH_TOKEN_KEY = "push_token";
    private static final String LAST_SMS_REQUEST_TIME_KEY = "last_sms_request_time";

    /**
     * Within a process Android returns the same SharedPreferences object for the same name, which
     * is why separate instances stay in step.
     */
    private SharedPreferences mPreferences;

    public SettingsProvider(Context context)
    {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public Locale getCurrentLocale()
    {
        // Returns the device's default locale; nothing in the file affects it.
        return Locale.getDefault();
    }

    public String getAuthToken()
    {
        return mPreferences.getString(AUTH_TOKEN_KEY, null);
    }

    public void setAuthToken(String authToken)
    {
        mPreferences.edit().putString(AUTH_TOKEN_KEY, authToken).apply();
    }

    public boolean getExitSetting()
    {
        return mPreferences.getBoolean(EXIT_KEY, false);
    }

    public void setExitSetting(boolean exit)
    {
        mPreferences.edit().putBoolean(EXIT_KEY, exit).apply();
    }

    public String getPhone()
    {
        return mPreferences.getString(PHONE_KEY, null);
    }

    public void setPhone(String phone)
    {
        mPreferences.edit().putString(PHONE_KEY, phone).apply();
    }

    public String getName()
    {
        return mPreferences.getString(NAME_KEY, null);
    }

    public void setName(String name)
    {
        mPreferences.edit().putString(NAME_KEY, name).apply();
    }

    public String getLastProgramKey()
    {
        return mPreferences.getString(LAST_PROGRAM_KEY_KEY, null);
    }

    public void setLastProgramKey(String programKey)
    {
        mPreferences.edit().putString(LAST_PROGRAM_KEY_KEY, programKey).apply();
    }

    public String getSelectedCity()
    {
        return mPreferences.getString(SELECTED_CITY_KEY, null);
    }

    public void setSelectedCity(String city)
    {
        // Passing null removes the entry, so getSelectedCity reads null again, which
        // ServiceListProvider treats as no city filter.
        mPreferences.edit().putString(SELECTED_CITY_KEY, city).apply();
    }

    public String getPushToken()
    {
        return mPreferences.getString(PUSH_TOKEN_KEY, null);
    }

    public void setPushToken(String pushToken)
    {
        mPreferences.edit().putString(PUSH_TOKEN_KEY, pushToken).apply();
    }

    public long getLastSmsRequestTime()
    {
        // 0 when no request was ever recorded; the value is kept exactly as the caller stored it.
        return mPreferences.getLong(LAST_SMS_REQUEST_TIME_KEY, 0);
    }

    public void setLastSmsRequestTime(long time)
    {
        mPreferences.edit().putLong(LAST_SMS_REQUEST_TIME_KEY, time).apply();
    }
}
