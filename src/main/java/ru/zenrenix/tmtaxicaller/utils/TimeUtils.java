/*
 * Keeps the offset between server and device clocks, converts dates with it, and triggers an
 * hourly reload of service and system data.
 */
package ru.zenrenix.tmtaxicaller.utils;

import android.content.Context;

import java.util.Date;

import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;

public class TimeUtils
{
    /**
     * Server minus local time in ms, which stays 0 until init's request answers. Volatile so the
     * callback's write is seen by other threads.
     */
    private volatile static long mTimeDifference = 0;
    public volatile static Date mLastCacheRefreshTime = new Date();

    public static void init(Context context)
    {
        ApiWrapper.getServerTime(context, new ApiWrapper.ServerTimeListener()
        {
            @Override
            public void onResult(Date serverTime)
            {
                Date localTime = new Date();
                mTimeDifference = (serverTime.getTime() - localTime.getTime());
            }
        });
    }

    /**
     * Example: server 12:00:05 while local reads 12:00:00 gives +5000 ms, so local 13:00:00 maps
     * to server 13:00:05.
     */
    public static Date convertLocalTimeToServer(Date time)
    {
        return new Date(time.getTime() + mTimeDifference);
    }

    public static Date convertServerTimeToLocal(Date time)
    {
        return new Date(time.getTime() - mTimeDifference);
    }

    public static void checkCacheRefreshByTime(final TaxiCallerActivity context)
    {
        if (needRefresh())
        {
            ServiceListProvider.initializeTaxiService(context);
            ToolsLoader.loadCurrentSystem(context, null);
            mLastCacheRefreshTime = new Date();
        }
    }

    /**
     * Whole hours come from integer division: 59 minutes gives 0 and false, 60 minutes gives true.
     */
    public static boolean needRefresh()
    {
        Date currentTime = new Date();
        long diffTime = currentTime.getTime() - mLastCacheRefreshTime.getTime();
        return (diffTime / (1000 * 60 * 60)) >= 1;
    }


    public static long getTimeDifference()
    {
        return Math.abs(mTimeDifference);
    }
}
