package ru.zenrenix.tmtaxicaller.gui.forms;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.api.WebPlatformApi;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.TimeUtils;
import ru.zenrenix.tmtaxicaller.utils.ToolsLoader;
import ru.zenrenix.tmtaxicaller.wrap.AppIdProvider;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

/**
 * Base of every screen: title, navigation drawer (a list panel over the content, toggled from the
 * action bar's home button), the kept dialog, the exit broadcast and the shared sign-in steps.
 */
public abstract class TaxiCallerActivity extends Activity {
    /**
     * This is the drawer order. The string ids also serve as item ids in onNavigationItemSelected.
     */
    private static final int[] MENU_ITEMS = {R.string.menuOrders, R.string.menuViewBalance, R.string.menuEditProfile,
            R.string.menuSelectCity, R.string.menuSelectService, R.string.menuExit};

    protected ActionBar mActionBar;
    /**
     * This stays null until buildGoogleApiClient finds a last known location.
     */
    protected Location mLastLocation;

    /**
     * Only the most recently shown dialog is kept. Showing another replaces the reference without
     * closing the first.
     */
    private DialogFragment mDialog;
    private ListView mDrawerList;

    /**
     * Finishes this screen when finishAllActivities is called by any screen or by OrderInfoService.
     */
    private final BroadcastReceiver mExitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver is registered before the finish check, so onDestroy's unregister always has
        // a matching register. RECEIVER_NOT_EXPORTED limits it to this app's own broadcasts.
        registerReceiver(mExitReceiver, new IntentFilter(ActivityUtils.EXIT_ACTION), Context.RECEIVER_NOT_EXPORTED);

        // Without a loaded customization the app starts again from the launcher, which loads it;
        // subclasses test isFinishing() before building their views.
        if (needCustomizationForStart() && !Customization.isLoaded()) {
            // onCreate goes on after finish(), so the title and action bar steps below still run.
            startActivity(new Intent(this, ExistingOrdersActivity.class));
            finish();
        }

        setTitle(getTitleId());
        mActionBar = getActionBar();
        if (isNavigationDrawerEnabled()) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            if (!isSupportingActivity()) {
                // Other screens get a menu icon as the drawer toggle; supporting screens keep the
                // default up arrow.
                mActionBar.setHomeAsUpIndicator(android.R.drawable.ic_menu_sort_by_size);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        TimeUtils.checkCacheRefreshByTime(this);
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered before super.onDestroy().
        unregisterReceiver(mExitReceiver);
        super.onDestroy();
    }

    /**
     * With the drawer enabled the layout goes into the drawer's content frame, beside the hidden
     * menu panel.
     */
    @Override
    public void setContentView(int layoutResID) {
        if (isNavigationDrawerEnabled()) {
            super.setContentView(R.layout.navigation_drawer);
            getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.drawerContent));
            // This must follow the inflation, as it looks up drawerList in the navigation_drawer
            // layout.
            setupNavigationDrawer();
        } else {
            super.setContentView(layoutResID);
        }
    }

    //region Navigation drawer
    private void setupNavigationDrawer() {
        // items and titles stay parallel, so row i runs items.get(i). Ignoring menuOrders gives
        // five rows, with row 0 being menuViewBalance.
        final List<Integer> items = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        for (int item : MENU_ITEMS) {
            if (item != getIgnoredMenuItemId()) {
                items.add(item);
                titles.add(getString(item));
            }
        }

        mDrawerList = (ListView) findViewById(R.id.drawerList);
        mDrawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The drawer is closed before the item runs.
                setNavigationDrawerOpened(false);
                onNavigationItemSelected(items.get(i));
            }
        });
    }

    private void onNavigationItemSelected(int itemId) {
        switch (itemId) {
            case R.string.menuOrders:
                startExistingOrdersActivityWithoutDialog();
                break;
            case R.string.menuViewBalance:
                startActivity(new Intent(this, BalanceInfoActivity.class));
                break;
            case R.string.menuEditProfile:
                startActivity(new Intent(this, EditProfileActivity.class));
                break;
            case R.string.menuSelectCity:
                // The chosen city comes back through onActivityResult with SELECT_CITY_REQUEST.
                ListActivity.selectCities(this, ServiceListProvider.instance().getCities());
                break;
            case R.string.menuSelectService:
                ListActivity.selectServices(this, ServiceListProvider.instance().getServicesOfSelectedCity());
                break;
            case R.string.menuExit:
                showDialog(new ConfirmCloseApplicationDialog(this, R.string.confirmExitMessage));
                break;
        }
    }

    private void setNavigationDrawerOpened(boolean opened) {
        // "Open" means only the list's visibility; GONE also frees its space.
        mDrawerList.setVisibility(opened ? View.VISIBLE : View.GONE);
    }

    public boolean isNavigationDrawerOpened() {
        // This is false before the drawer is set up and on screens with the drawer disabled.
        return mDrawerList != null && mDrawerList.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isSupportingActivity()) {
                finish();
            } else {
                setNavigationDrawerOpened(!isNavigationDrawerOpened());
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, and only then leaves the screen.
        if (isNavigationDrawerOpened()) {
            setNavigationDrawerOpened(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Menu items are identified by their string ids; 0 hides none.
     */
    protected int getIgnoredMenuItemId() {
        return 0;
    }

    protected boolean isNavigationDrawerEnabled() {
        return true;
    }

    /**
     * A supporting screen shows an up arrow that finishes it instead of the drawer toggle.
     */
    public boolean isSupportingActivity() {
        return false;
    }
    //endregion

    protected int getTitleId() {
        return R.string.app_name;
    }

    /**
     * Screens that can run before the customization is loaded override this with false.
     */
    protected boolean needCustomizationForStart() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A RESULT_OK answer must carry an intent holding the "selected_city" or
        // "selected_service" extra.
        if (requestCode == ActivityUtils.SELECT_CITY_REQUEST && resultCode == RESULT_OK) {
            ServiceListProvider.instance().setSelectedCity(this, data.getStringExtra("selected_city"));
        } else if (requestCode == ActivityUtils.SELECT_SERVICE_REQUEST && resultCode == RESULT_OK) {
            ServiceListProvider.instance().setSelectedService(this, data.getStringExtra("selected_service"));
            // Another service means a full start: the launcher is made again with its splash and
            // network check.
            Intent intent = new Intent(this, ExistingOrdersActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    //region Dialogs
    /**
     * Shows the dialog and keeps it, so that dismissDialog can close it later.
     */
    public void showDialog(DialogFragment dialog) {
        mDialog = dialog;
        // Every dialog uses the same fragment tag.
        dialog.show(getFragmentManager(), "dialog");
    }

    public void dismissDialog() {
        // A second call, or a call with no kept dialog, does nothing.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }
    //endregion

    public void finishAllActivities() {
        // setPackage limits delivery to this app. Every open screen, this one included, finishes.
        sendBroadcast(new Intent(ActivityUtils.EXIT_ACTION).setPackage(getPackageName()));
    }

    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service. The match is by full class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Registers this device's push token with the platform. The stand-in's token is a random id
     * made once and kept in the settings. The process continues whatever the answer.
     */
    public void registerPushNotifications(final ToolsLoader.ContinueProcess continueProcess) {
        SettingsProvider settingsProvider = new SettingsProvider(this);
        String pushToken = settingsProvider.getPushToken();
        // A token is made only when none is stored, so later calls reuse the same one.
        if (StringUtils.isEmpty(pushToken)) {
            pushToken = UUID.randomUUID().toString();
            settingsProvider.setPushToken(pushToken);
        }

        JSONObject data = new JSONObject();
        try {
            data.put("token", pushToken);
            data.put("app_id", AppIdProvider.getAppId(this));
            data.put(ApiConst.PHONE_FIELD, settingsProvider.getPhone());
        } catch (JSONException e) {
            // A JSON failure is only logged, and the request still goes out with the fields
            // already put.
            e.printStackTrace();
        }

        // The wait for an answer comes from the check_connection_timeout resource.
        WebPlatformApi.registerPush(this, data, getResources().getInteger(R.integer.check_connection_timeout),
                new WebPlatformApi.SimpleResultListener() {
                    @Override
                    public void onError() {
                        continueProcess.onContinue();
                    }

                    @Override
                    public void onResult(int code) {
                        continueProcess.onContinue();
                    }
                });
    }

    /**
     * After a sign-in the push token is registered; a login then shows the orders, any other
     * sign-in returns RESULT_OK to the screen that asked for it.
     */
    public void afterSuccessAuth(final boolean isLogin) {
        registerPushNotifications(new ToolsLoader.ContinueProcess() {
            @Override
            public void onContinue() {
                if (isLogin) {
                    startExistingOrdersActivityWithoutDialog();
                } else {
                    // The calling screen gets RESULT_OK, and this screen closes.
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }

    /**
     * Brings the orders screen back to the top without the splash and the network check.
     */
    public void startExistingOrdersActivityWithoutDialog() {
        Intent intent = new Intent(this, ExistingOrdersActivity.class);
        // SINGLE_TOP with CLEAR_TOP reuses an existing orders screen instead of making it again.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("without_dialog", true);
        startActivity(intent);
    }

    //region Location
    /**
     * Takes the last known location (GPS, else network) into mLastLocation and then calls
     * setupLocation. It runs after the caller's onCreate, as the caller sets up its views after
     * this call.
     */
    protected void buildGoogleApiClient() {
        // Handler() binds to the calling thread's looper, so this must be called on the main
        // thread.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Without fine location permission nothing is read or requested, and setupLocation
                // is not called.
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    mLastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (mLastLocation == null) {
                        mLastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                    // setupLocation runs only when some provider had a location.
                    if (mLastLocation != null) {
                        setupLocation();
                    }
                }
            }
        });
    }

    /**
     * This is a hook for screens that use the location; it does nothing by default.
     */
    protected void setupLocation() {
    }
    //endregion
}
