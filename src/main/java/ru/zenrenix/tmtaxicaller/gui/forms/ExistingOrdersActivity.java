/*
 * Acts as the start screen. Unless it is started with the without_dialog extra, it shows a splash
 * while ToolsLoader loads the service data, and on success swaps the splash for the main content
 * and loads the orders. Orders are fetched through ApiWrapper only when an auth token is kept, and
 * each load rebuilds the list layout from scratch; a broadcast from OrderInfoService triggers the
 * same reload. A bill split confirmed through CHANGE_BILL_REQUEST is kept in fields and written
 * back into the matching order on every rebuild, and checkout sends the calc_completed order and
 * reloads on success.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.List;

import ru.zenrenix.tmtaxicaller.OrderInfoService;
import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiCaller;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.domain.Bill;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.OrderPart;
import ru.zenrenix.tmtaxicaller.domain.OrderStatistics;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.ToolsLoader;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.CrewCache;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

/**
 * Launcher: loads the taxi service behind a splash, then lists the client's orders, each as its
 * state text and the group views of its visible parts.
 */
public class ExistingOrdersActivity extends TaxiCallerActivity implements Bill.CheckoutListener {
    /**
     * showContent hides this view and shows mMainContent in its place.
     */
    private View mSplashImage;
    private View mMainContent;
    /**
     * Rebuilt from empty by showOrders on each load: a state row per order, followed by the group
     * views of that order's visible parts.
     */
    private LinearLayout mOrdersLayout;

    /**
     * The list last shown; getCalcCompletedOrder searches it, so it is unset until the first
     * successful load.
     */
    private List<Order> mOrders;
    /**
     * Set while a ToolsLoader run is pending, so a second initNetworkErrorCheck call in that time
     * returns at once; each of the four loader callbacks clears it before showing content or a
     * dialog.
     */
    private boolean mNetworkErrorCheckInProgress;

    /**
     * The bonus/cash split chosen in ChangeBillActivity; it is put again into the order each time
     * the orders are reloaded, until that order leaves calc_completed. 0 is no order.
     */
    private int mChangedBillOrderId;
    /**
     * Bonus part of the chosen split, read from the CURRENT_BONUS_PARAM extra; it is 0 when the
     * extra is absent.
     */
    private double mChangedBonus;
    /**
     * Cash part of the chosen split, read from the CURRENT_CASH_PARAM extra; it is 0 when the
     * extra is absent.
     */
    private double mChangedCash;

    /**
     * Reloads the orders whenever OrderInfoService broadcasts UPDATE_ACTION; it is registered in
     * onCreate and unregistered in onDestroy, so it lives exactly as long as the activity.
     */
    private final BroadcastReceiver mOrdersUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadOrders();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_existing_orders);
        mSplashImage = findViewById(R.id.splashImage);
        mMainContent = findViewById(R.id.mainContent);
        mOrdersLayout = (LinearLayout) findViewById(R.id.ordersLayout);
        findViewById(R.id.createOrderButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ExistingOrdersActivity.this, NewOrderInfoActivity.class));
            }
        });

        // Registered as not exported, so broadcasts from other apps do not reach it.
        registerReceiver(mOrdersUpdateReceiver, new IntentFilter(OrderInfoService.UPDATE_ACTION), Context.RECEIVER_NOT_EXPORTED);

        // With without_dialog the splash and the service load are skipped and the orders are shown
        // at once; otherwise content appears only after the loader reports success.
        if (getIntent().getBooleanExtra("without_dialog", false)) {
            showContent();
        } else {
            ActivityUtils.loadSplashImage(this);
            initNetworkErrorCheck(false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest intent, so later reads of its extras see this
        // one rather than the launch intent.
        setIntent(intent);
        // Without the extra, a reused instance keeps its current screen and no new service check
        // is started.
        if (intent.getBooleanExtra("without_dialog", false)) {
            showContent();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mOrdersUpdateReceiver);
        super.onDestroy();
    }

    @Override
    protected boolean needCustomizationForStart() {
        // Returns false; this screen loads the service data itself through initNetworkErrorCheck.
        return false;
    }

    @Override
    protected int getIgnoredMenuItemId() {
        return R.string.menuOrders;
    }

    //region Start
    /**
     * Loads the service list, the chosen service and its caches; one check at a time.
     */
    public void initNetworkErrorCheck(boolean afterError) {
        // A call made while a load is pending is dropped, not queued, so repeated retries never
        // run two loads side by side.
        if (mNetworkErrorCheckInProgress) {
            return;
        }
        mNetworkErrorCheckInProgress = true;

        // Each outcome clears the in-progress flag first, so a later call can start a new run.
        ToolsLoader.loadAllSystems(this, true, new ToolsLoader.LoadListener() {
            @Override
            public void onSuccess() {
                clearNetworkErrorCheckInProgressFlag();
                showContent();
            }

            @Override
            public void onError(ServiceListProvider.ErrorType errorType) {
                clearNetworkErrorCheckInProgressFlag();
                showDialog(new NetworkErrorDialog(ExistingOrdersActivity.this, errorType));
            }

            @Override
            public void onDeprecatedVersion() {
                clearNetworkErrorCheckInProgressFlag();
                showDialog(new WarningDialog(R.string.deprecatedVersionMessage, ExistingOrdersActivity.this));
            }

            @Override
            public void onServiceDisabled(Customization.ServiceStatus status) {
                clearNetworkErrorCheckInProgressFlag();
                showDialog(new WarningDialog(R.string.serviceDisabledMessage, ExistingOrdersActivity.this));
            }
        });
    }

    /**
     * Resets the guard checked at the top of initNetworkErrorCheck.
     */
    public void clearNetworkErrorCheckInProgressFlag() {
        mNetworkErrorCheckInProgress = false;
    }

    public void finishApp() {
        finishAllActivities();
    }
    //endregion

    //region Orders
    /**
     * The content is shown before the orders are added: Bill and FinishedOrderInfo wait for their
     * views to be laid out.
     */
    private void showContent() {
        mSplashImage.setVisibility(View.GONE);
        mMainContent.setVisibility(View.VISIBLE);
        // The client's bonus (the bill's) is read again: a sign-in also comes back here.
        CrewCache.instance(this).refresh();
        loadOrders();
    }

    private void loadOrders() {
        // Without an auth token no request is made and the current list stays as it is; a sign-in
        // that comes back here through showContent loads it then.
        if (StringUtils.isEmpty(new SettingsProvider(this).getAuthToken())) {
            return;
        }
        ApiWrapper.getOrders(this, new ApiWrapper.OrdersListener() {
            @Override
            public void onResult(List<Order> orders) {
                // A null result leaves the shown list untouched.
                if (orders != null) {
                    showOrders(orders);
                }
            }
        });
    }

    private void showOrders(List<Order> orders) {
        mOrders = orders;
        // Cleared first because the list is rebuilt completely, not patched.
        mOrdersLayout.removeAllViews();

        boolean hasOrdersInProcess = false;
        for (Order order : orders) {
            // The kept split is written into the freshly loaded order object on each reload, e.g.
            // bonus 50 and cash 150 chosen for order 17 go back into order 17's tax details every
            // time the list is fetched.
            if (order.getId() == mChangedBillOrderId) {
                setChangedBill(order);
            }

            // Inflated against mOrdersLayout without attaching, so it takes that parent's layout
            // params, then added explicitly.
            TextView stateView = (TextView) getLayoutInflater().inflate(R.layout.list_item_order_state, mOrdersLayout, false);
            stateView.setText(order.getState().getDesription());
            mOrdersLayout.addView(stateView);

            for (int i = 0; i < order.getPartCount(); i++) {
                OrderPart part = order.getPart(i);
                // Only visible parts add a view, in part index order from 0 to getPartCount() - 1.
                if (part.isVisible()) {
                    mOrdersLayout.addView(part.getGroupView());
                }
            }

            // One in-process order is enough to need the background service.
            if (order.getState().isInProcess()) {
                hasOrdersInProcess = true;
            }
        }

        // The service reloads the orders while any is in process and tells this screen to redraw.
        if (hasOrdersInProcess && !isServiceRunning(OrderInfoService.class)) {
            // The running check skips starting the service a second time while it already runs.
            startService(new Intent(this, OrderInfoService.class));
        }
    }

    /**
     * Returns the first calc_completed order in the current list, or null when there is none.
     */
    private Order getCalcCompletedOrder() {
        for (Order order : mOrders) {
            if (order.getState().getCode().equals(ApiConst.CALC_COMPLETED_ORDER_STATE)) {
                return order;
            }
        }
        return null;
    }

    /**
     * The kept bonus and cash go into the tax details only while the order is calc_completed; an
     * order in any other state keeps the server's values.
     */
    private void setChangedBill(Order order) {
        if (order.getState().getCode().equals(ApiConst.CALC_COMPLETED_ORDER_STATE)) {
            OrderStatistics.TaxDetailsInfo taxDetails = order.getStatistics().getTaxDetails();
            taxDetails.setBonus(mChangedBonus);
            taxDetails.setCash(mChangedCash);
        }
    }

    @Override
    public void onCheckout() {
        // Sends the first calc_completed order in the current list.
        ApiWrapper.checkout(this, getCalcCompletedOrder(), new ApiCaller.ResultListener() {
            @Override
            public void onResult(int resultCode, JSONObject jObject) {
                // Code 0 means success: the cache that holds the client's bonus is refreshed and
                // the list is reloaded to show the new state.
                if (resultCode == 0) {
                    CrewCache.instance(ExistingOrdersActivity.this).refresh();
                    loadOrders();
                } else {
                    // Any other code shows an error built from that code and the response JSON.
                    MessageProvider.showError(ExistingOrdersActivity.this, resultCode, jObject);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a confirmed change-bill result is applied; a cancel leaves any earlier split in
        // place.
        if (requestCode == ActivityUtils.CHANGE_BILL_REQUEST && resultCode == RESULT_OK) {
            Order order = getCalcCompletedOrder();
            // The order may have been settled while the split was being changed.
            if (order == null) {
                return;
            }
            // Kept by order id rather than by object, because every reload builds new Order
            // objects; showOrders matches on this id to apply the split again.
            mChangedBillOrderId = order.getId();
            mChangedBonus = data.getDoubleExtra(ActivityUtils.CURRENT_BONUS_PARAM, 0);
            mChangedCash = data.getDoubleExtra(ActivityUtils.CURRENT_CASH_PARAM, 0);
            setChangedBill(order);

            // Only the visible parts redraw in place; the list itself is not rebuilt.
            for (int i = 0; i < order.getPartCount(); i++) {
                OrderPart part = order.getPart(i);
                if (part.isVisible()) {
                    part.updateView();
                }
            }
        }
    }
    //endregion
}
