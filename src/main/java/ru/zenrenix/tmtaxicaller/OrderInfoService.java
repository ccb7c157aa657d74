package ru.zenrenix.tmtaxicaller;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.List;

import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

/**
 * Follows the client's orders while any is in process: reloads them every few seconds and
 * broadcasts UPDATE_ACTION (no extras) so the orders screen redraws; it stops itself once none is
 * in process. Stopped with the exit setting on, it closes all screens.
 */
public class OrderInfoService extends Service {
    public static final String UPDATE_ACTION = "orders_update_action";

    /**
     * Milliseconds, as postDelayed takes them: 5000 is a reload every 5 seconds.
     */
    private static final int RELOAD_INTERVAL = 5000;

    /**
     * Made without a Looper, the Handler runs the reloads on the thread that creates the service,
     * the main thread, so the listener and stopSelf run there too.
     */
    private final Handler mHandler = new Handler();

    private final Runnable mReloadTask = new Runnable() {
        @Override
        public void run() {
            reloadOrders();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The first reload comes one interval after creation, not at once.
        mHandler.postDelayed(mReloadTask, RELOAD_INTERVAL);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The next reload is planned before this one is asked for, so onDestroy's removal also ends
     * the polling when an answer comes late.
     */
    private void reloadOrders() {
        mHandler.postDelayed(mReloadTask, RELOAD_INTERVAL);
        ApiWrapper.getOrders(this, new ApiWrapper.OrdersListener() {
            @Override
            public void onResult(List<Order> orders) {
                // No answer: the orders are asked for again at the next reload.
                if (orders != null) {
                    // The screen is told on every answer, including the last one before the
                    // service stops.
                    sendBroadcast(new Intent(UPDATE_ACTION).setPackage(getPackageName()));

                    boolean hasOrdersInProcess = false;
                    for (Order order : orders) {
                        if (order.getState().isInProcess()) {
                            hasOrdersInProcess = true;
                        }
                    }
                    // An empty list also stops the service.
                    if (!hasOrdersInProcess) {
                        stopSelf();
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mReloadTask);

        SettingsProvider settingsProvider = new SettingsProvider(this);
        // The setting is cleared first, so EXIT_ACTION goes out once per setting.
        if (settingsProvider.getExitSetting()) {
            settingsProvider.setExitSetting(false);
            sendBroadcast(new Intent(ActivityUtils.EXIT_ACTION).setPackage(getPackageName()));
        }
        super.onDestroy();
    }
}
