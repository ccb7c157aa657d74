/*
 * Builds the new-order screen from NewOrderFragment, which holds the Order, plus a map fragment
 * when the customization enables maps. After creation, starting extras made by prepareData fill
 * the From or To address and the From details. Results from the address and details screens fill
 * the matching part of the same Order, and each change ends in refreshView, which redraws the
 * cards and hands the order to the map. The order button checks the From address and sends the
 * order through ApiWrapper.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiCaller;
import ru.zenrenix.tmtaxicaller.domain.Address;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.map._2gis.Osm2GisMapFragment;
import ru.zenrenix.tmtaxicaller.map.osm.CustomSourcedOsmMapFragment;
import ru.zenrenix.tmtaxicaller.map.osm.OsmMapFragment;
import ru.zenrenix.tmtaxicaller.map.yandex.OsmYandexMapFragment;
import ru.zenrenix.tmtaxicaller.map.yandex.OsmYandexPeopleMapFragment;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;

/**
 * Composes a new order: NewOrderFragment shows the order's cards, an optional map shows its
 * addresses, and the order button sends it to the server.
 */
public class NewOrderInfoActivity extends TaxiCallerActivity {

    /**
     * prepareData stores a constant's name and applyStartingData reads it back with valueOf, so
     * these names are part of the extras' format.
     */
    public enum StartingAddressType { From, To }

    private NewOrderFragment mNewOrderFragment;
    /**
     * Stays null when maps are disabled; refreshView checks for that.
     */
    private OsmMapFragment mMapFragment;

    /**
     * Extras that prefill the From or To address of the new order.
     */
    public static Bundle prepareData(String source, SuggestItem suggest, StartingAddressType type) {
        // Example: prepareData(text, null, To) yields SOURCE_PARAM holding the text and
        // ADDRESS_TYPE_PARAM "To", with no SUGGEST_ITEM_PARAM.
        Bundle data = new Bundle();
        data.putString(ActivityUtils.SOURCE_PARAM, source);
        if (suggest != null) {
            // The suggest is stored as its JSON text.
            data.putString(ActivityUtils.SUGGEST_ITEM_PARAM, suggest.toJSON().toString());
        }
        data.putString(ActivityUtils.ADDRESS_TYPE_PARAM, type.name());
        return data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isFinishing()) {
            setContentView(R.layout.activity_new_order_info);

            mNewOrderFragment = new NewOrderFragment();
            getFragmentManager().beginTransaction().add(R.id.newOrderContainer, mNewOrderFragment).commit();
            // Forces the pending add to run now instead of later.
            getFragmentManager().executePendingTransactions();

            if (Customization.isMapEnabled()) {
                mMapFragment = createMapFragment();
                // Unlike the order fragment, the map add is committed without being forced to run
                // at once.
                getFragmentManager().beginTransaction().add(R.id.mapContainer, mMapFragment).commit();
            } else {
                // With maps off the container is hidden and mMapFragment stays null.
                ViewUtils.setViewVisible(findViewById(R.id.mapContainer), false);
            }

            findViewById(R.id.orderButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createOrder();
                }
            });
        }
    }

    /**
     * The fragment creates its view only after onCreate has returned, so its cards are added and
     * the starting extras applied here, once per creation.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Null when onCreate stopped early because the activity was finishing; then nothing is set
        // up.
        if (mNewOrderFragment != null) {
            mNewOrderFragment.setupView();
            applyStartingData(getIntent());
        }
    }

    private void applyStartingData(Intent intent) {
        Order order = mNewOrderFragment.getOrder();
        String addressType = intent.getStringExtra(ActivityUtils.ADDRESS_TYPE_PARAM);
        if (addressType != null) {
            // A name that matches no constant makes valueOf throw IllegalArgumentException.
            Address address = StartingAddressType.valueOf(addressType) == StartingAddressType.From
                    ? order.getFromAddress() : order.getToAddress();
            ActivityUtils.fillFromIntent(this, address, intent);
        }
        // The From details are read from every starting intent whatever the address type,
        // including the extras that FromAddressDetailsActivity forwards.
        ActivityUtils.fillFromAddressDetailsFromIntent(order.getFromAddress(), intent);
        refreshView();
    }

    /**
     * Shows the order's changes in its cards and on the map.
     */
    private void refreshView() {
        mNewOrderFragment.refreshView();
        if (mMapFragment != null) {
            mMapFragment.setOrder(mNewOrderFragment.getOrder());
        }
    }

    private OsmMapFragment createMapFragment() {
        // Picks the map fragment class for the configured type; Osm and any type not listed get
        // the base OsmMapFragment.
        switch (Customization.getMapType()) {
            case Yandex:
                return new OsmYandexMapFragment();
            case YandexPeople:
                return new OsmYandexPeopleMapFragment();
            case TwoGis:
                return new Osm2GisMapFragment();
            case Custom:
                return new CustomSourcedOsmMapFragment();
            case Osm:
            default:
                return new OsmMapFragment();
        }
    }

    private void createOrder() {
        Order order = mNewOrderFragment.getOrder();
        // An empty From address stops here with a warning, and no request is sent.
        if (order.getFromAddress().isEmpty()) {
            showDialog(new WarningDialog(R.string.emptyFromAddressMessage, this));
            return;
        }

        ApiWrapper.createOrder(this, order, new ApiCaller.ResultListener() {
            @Override
            public void onResult(int resultCode, JSONObject jObject) {
                if (resultCode == 0) {
                    startExistingOrdersActivityWithoutDialog();
                } else {
                    MessageProvider.showError(NewOrderInfoActivity.this, resultCode, jObject);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results, and results that arrive when no fragment was created, change nothing.
        if (resultCode != RESULT_OK || mNewOrderFragment == null) {
            return;
        }

        Order order = mNewOrderFragment.getOrder();
        switch (requestCode) {
            case ActivityUtils.FROM_ADDRESS_REQUEST:
                ActivityUtils.fillFromIntent(this, order.getFromAddress(), data);
                break;
            case ActivityUtils.TO_ADDRESS_REQUEST:
                ActivityUtils.fillFromIntent(this, order.getToAddress(), data);
                break;
            case ActivityUtils.STOP_ADDRESS_REQUEST:
                // STOP_INDEX_PARAM picks the stop and defaults to 0; SelectAddressActivity echoes
                // back the index it was started with.
                ActivityUtils.fillFromIntent(this,
                        order.getStopOver().getStops().get(data.getIntExtra(ActivityUtils.STOP_INDEX_PARAM, 0)), data);
                break;
            case ActivityUtils.FROM_ADDRESS_DETAILS_REQUEST:
                ActivityUtils.fillFromAddressDetailsFromIntent(order.getFromAddress(), data);
                break;
            default:
                // Unknown request codes return without a refresh.
                return;
        }
        refreshView();
    }

    @Override
    public boolean isSupportingActivity() {
        return true;
    }

    @Override
    protected int getTitleId() {
        return R.string.title_activity_new_order_info;
    }
}
