/*
 * Drives app loading: it resolves the current taxi service, initializes the clock offset, sets the
 * language, loads customization and reports the outcome to a LoadListener. Control moves through
 * nested callbacks, so the outcome arrives asynchronously. When customization is loaded fresh
 * rather than from cache, the office, news and crew caches and the local database are refreshed
 * first. The outcome is chosen in order: service disabled, outdated app version, then success,
 * with push registration done before success when an auth token is stored.
 */
package ru.zenrenix.tmtaxicaller.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Locale;

import ru.zenrenix.tmtaxicaller.api.WebPlatformApi;
import ru.zenrenix.tmtaxicaller.db.LocalDb;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.wrap.CrewCache;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.NewsProvider;
import ru.zenrenix.tmtaxicaller.wrap.OfficeInfoCache;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

public class ToolsLoader
{
    /**
     * loadListener must not be null here, since a service lookup error calls it directly. On
     * success the key itself is not used and loadCurrentSystem does the rest.
     */
    public static void loadAllSystems(final TaxiCallerActivity context, boolean useLastKey, final ToolsLoader.LoadListener loadListener)
    {
        ServiceListProvider.instance().getCurrentService(context, new ServiceListProvider.ProgramKeyListener() {

            @Override
            public void onSuccess(String programKey) {
                loadCurrentSystem(context, loadListener);
            }

            @Override
            public void onError(ServiceListProvider.ErrorType errorType) {
                loadListener.onError(errorType);
            }
        }, useLastKey);
    }

    /**
     * loadListener may be null, as TimeUtils.checkCacheRefreshByTime passes it, so every
     * notification is guarded. The activity is needed for push registration, while caches and
     * requests get the application context.
     */
    public static void loadCurrentSystem(final TaxiCallerActivity context, final LoadListener loadListener)
    {
        final Context appContext = context.getApplicationContext();

        // Starts the server-time request; its result is not awaited.
        TimeUtils.init(appContext);

        SettingsProvider settingsProvider = new SettingsProvider(appContext);
        Locale locale = settingsProvider.getCurrentLocale();
        // The language call's result and errors are ignored.
        WebPlatformApi.setLanguage(appContext, locale.getLanguage(), new WebPlatformApi.SimpleResultListener() {
            @Override
            public void onResult(int errorCode) {
            }
            @Override
            public void onError() {
            }
        });

        Customization.load(appContext, new Customization.LoadListener()
        {
            @Override
            public void onSuccess(boolean loadedFromCache)
            {
                // Caches are refreshed only when customization came from the network, not from
                // cache.
                if (!loadedFromCache)
                {
                    OfficeInfoCache.instance(appContext).refresh();
                    NewsProvider.instance(appContext).refresh();
                    CrewCache.instance(appContext).refresh();
                    LocalDb.checkLoad(appContext);
                }

                // Checked before the version, so a disabled service is reported even to an
                // outdated app.
                Customization.ServiceStatus serviceStatus = Customization.getServiceStatus();
                if (serviceStatus == Customization.ServiceStatus.OK)
                {

                    if (isAppVersionActual(context))
                    {
                        if (hasAuthToken(context))
                        {
                            // onSuccess is delivered only if registration calls onContinue.
                            context.registerPushNotifications(new ContinueProcess()
                            {

                                @Override
                                public void onContinue()
                                {
                                    if (loadListener != null)
                                        loadListener.onSuccess();
                                }
                            });
                        }
                        else
                        {
                            if (loadListener != null)
                                loadListener.onSuccess();
                        }
                    }
                    else
                    {
                        if (loadListener != null)
                            loadListener.onDeprecatedVersion();
                    }
                }
                else
                {
                    if (loadListener != null)
                        loadListener.onServiceDisabled(serviceStatus);
                }
            }

            @Override
            public void onError()
            {
                if (loadListener != null)
                    loadListener.onError(ServiceListProvider.ErrorType.ConnectionError);
            }
        });
    }

    /**
     * A blank stored token counts as missing.
     */
    private static boolean hasAuthToken(Context context)
    {
        SettingsProvider settingsProvider = new SettingsProvider(context);
        return !StringUtils.isEmpty(settingsProvider.getAuthToken());
    }

    /**
     * True when versionCode is at least the required version: required 42 and installed 41 gives
     * false. If the package lookup fails, currentVersion stays equal to minVersion and the result
     * is true.
     */
    private static boolean isAppVersionActual(Context context)
    {
        boolean result = false;
        int minVersion = Customization.getRequiredAppVersion();
        int currentVersion = minVersion;
        try
        {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            currentVersion = packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        if (currentVersion >= minVersion)
            result = true;
        return result;
    }

    public interface ContinueProcess
    {
        void onContinue();
    }

    /**
     * Receives the outcome of loadCurrentSystem or loadAllSystems.
     */
    public interface LoadListener
    {
        void onSuccess();
        void onError(ServiceListProvider.ErrorType errorType);
        void onDeprecatedVersion();
        void onServiceDisabled(Customization.ServiceStatus status);
    }
}
