/*
 * Static helpers that move address data between screens through Intent extras and Bundles, plus
 * two unrelated UI actions: dialing a number and picking a splash image by screen width. The
 * get*Intent builders write extras under the string keys declared here, and fillFromIntent and
 * fillFromAddressDetailsFromIntent read the same keys back into an Address. A key renamed on one
 * side must therefore be renamed on the other. Nothing here keeps state.
 */
package ru.zenrenix.tmtaxicaller.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.Address;
import ru.zenrenix.tmtaxicaller.domain.FromAddress;
import ru.zenrenix.tmtaxicaller.domain.StopAddress;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.domain.SuggestItemBuilder;
import ru.zenrenix.tmtaxicaller.domain.ToAddress;
import ru.zenrenix.tmtaxicaller.gui.forms.FromAddressDetailsActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;

public class ActivityUtils {

    public static final int CLOSE_ACTIVTY_RESULT = 1;

    /**
     * The request codes take distinct values (1 to 6 and 8 to 15 across this class), so a switch
     * on them has no ambiguous case; 7 is AUTH_ERROR_CODE.
     */
    public static final int FROM_ADDRESS_REQUEST = 1;
    public static final int TO_ADDRESS_REQUEST = 2;
    public static final int STOP_ADDRESS_REQUEST = 3;
    public static final int AUTH_REQUEST = 4;
    public static final int NEW_ORDER_REQUEST = 5;
    public static final int ORDER_INFO_REQUEST = 6;
    public static final int SELECT_CITY_REQUEST = 9;
    public static final int SELECT_SERVICE_REQUEST = 10;

    /**
     * The address builders write these extra keys and fillFromIntent reads them back.
     */
    public static final String SOURCE_PARAM = "source";
    public static final String LATITUDE_PARAM = "latitude";
    public static final String LONGITUDE_PARAM = "longitude";
    public static final String SUGGEST_ITEM_PARAM = "suggest_item_param";
    public static final String TITLE_PARAM = "title";
    public static final String REQUEST_PARAM = "request";
    public static final String STOP_INDEX_PARAM = "stop_index";
    public static final String FROM_NEW_ORDER_MAP_PARAM = "from_new_order_map";
    /**
     * This boolean extra is true from the Address-based details builder and false from the
     * field-based one.
     */
    public static final String NEED_RETURN_RESULT = "needReturnResult";
    public static final String IS_DRIVER_REFUSED_PARAM = "is_driver_refused";
    public static final String SUCCESS_PARAM = "success_param";

    public static final String DO_AUTH_REQUEST = "do_auth_request";

	public static final String KILL_ACTION = "kill_action";
	public static final String EXIT_ACTION = "exit_action";
	public static final String DO_LOGIN = "do_login";
	public static final String ORDER_TAX_PARAM = "orderTax";
	public static final String MAX_BONUS_PARAM = "maxBonus";
	public static final String CURRENT_BONUS_PARAM = "currentBonus";
	public static final String CURRENT_CASH_PARAM = "currentCash";
	public static final String CREW_ID_PARAM = "crew_id";

    public static final int AUTH_ERROR_CODE = 7;

	public static final int PROFILE_EDIT_REQUEST = 8;
	public static final int PHONE_CHANGED_CODE = 9;

    public static final String CITY_PARAM = "city";
    public static final String ADDRESS_TYPE_PARAM = "address_type";
    public static final String ENTRANCE_PARAM = "entrance";
    public static final String APARTMENT_PARAM = "apartment";
    public static final String COMMENT_PARAM = "comment";

    public static final int CHANGE_BILL_REQUEST = 15;

    public static final int FROM_ADDRESS_DETAILS_REQUEST = 11;

    public static final int CONFIRM_AUTH_REQUEST = 12;

	public static final int SELECT_CREW_REQUEST = 13;
	public static final int SHOW_CREW_REQUEST = 14;

    /**
     * Copies the source text, latitude and longitude from the address. The suggest item travels as
     * a JSON string and is omitted when null, which fillFromIntent reads as "no suggest item".
     * Title and request extras are left to the wrappers below.
     */
    public static Intent getSelectAddressIntent(Class<?> activtiySelectionClass, Activity fromActivity, Address address) {
        Intent intent = new Intent(fromActivity, activtiySelectionClass);
        intent.putExtra(ActivityUtils.SOURCE_PARAM, address.getSource());
        intent.putExtra(ActivityUtils.LATITUDE_PARAM, address.getLatitude());
        intent.putExtra(ActivityUtils.LONGITUDE_PARAM, address.getLongitude());

        SuggestItem suggest = address.getSuggestItem();
        if (suggest != null) {
            intent.putExtra(ActivityUtils.SUGGEST_ITEM_PARAM, suggest.toJSON().toString());
        }
        return intent;
    }

    /**
     * The parameter order puts suggest between latitude and longitude, so positional callers must
     * match it. Title, request code and stop index are always set here, even for addresses that
     * are not stops.
     */
    public static Intent getSelectAddressIntent(Class<?> activtiySelectionClass, Activity fromActivity, String source, double latitude,
                                                SuggestItem suggest, double longitude, String title, int stopIndex, int request) {
        Intent intent = new Intent(fromActivity, activtiySelectionClass);
        intent.putExtra(ActivityUtils.SOURCE_PARAM, source);
        intent.putExtra(ActivityUtils.LATITUDE_PARAM, latitude);
        intent.putExtra(ActivityUtils.LONGITUDE_PARAM, longitude);
        if (suggest != null) {
            intent.putExtra(ActivityUtils.SUGGEST_ITEM_PARAM, suggest.toJSON().toString());
        }
        intent.putExtra(ActivityUtils.TITLE_PARAM, title);
        intent.putExtra(ActivityUtils.REQUEST_PARAM, request);
        intent.putExtra(ActivityUtils.STOP_INDEX_PARAM, stopIndex);

        return intent;
    }

    public static Intent getSelectAddressFromNewOrderMapIntent(Class<?> activtiySelectionClass, Activity fromActivity, String source, double latitude,
                                                               double longitude, String title, SuggestItem suggest, int stopIndex, int request) {
        // The arguments are reordered to the base overload's latitude, suggest, longitude order
        // before the map flag is added.
        Intent intent = getSelectAddressIntent(activtiySelectionClass, fromActivity, source, latitude, suggest, longitude, title, stopIndex, request);
        intent.putExtra(ActivityUtils.FROM_NEW_ORDER_MAP_PARAM, true);
        return intent;
    }

    public static Intent getSelectFromAddressIntent(Class<?> activtiySelectionClass, Activity fromActivity, FromAddress address) {
        Intent intent = getSelectAddressIntent(activtiySelectionClass, fromActivity, address);

        // Adds the pickup title and FROM_ADDRESS_REQUEST on top of the shared address extras.
        intent.putExtra(ActivityUtils.TITLE_PARAM, fromActivity.getString(R.string.fromAddressTitle));
        intent.putExtra(ActivityUtils.REQUEST_PARAM, FROM_ADDRESS_REQUEST);
        return intent;
    }

    /**
     * Reverses getSelectAddressIntent: it restores the source and a geo point, and a missing
     * coordinate becomes 0. A present suggest JSON is rebuilt and also sets the city; on a
     * JSONException the trace is printed and the address keeps whatever suggest item it had. The
     * city label then shows the suggest item's city, or a city parsed from the source text, and is
     * hidden when that is empty.
     */
    public static void fillFromIntent(Context context, Address address, Intent source) {
        address.setSource(source.getStringExtra(ActivityUtils.SOURCE_PARAM));
        address.setGeoPoint(new GeoUtils.CommonGeoPoint(source.getDoubleExtra(ActivityUtils.LATITUDE_PARAM, 0), source.getDoubleExtra(ActivityUtils.LONGITUDE_PARAM, 0)));
        String suggestItemJSONString = source.getStringExtra(ActivityUtils.SUGGEST_ITEM_PARAM);
        if (suggestItemJSONString != null) {
            try {
                JSONObject suggestItemJSONObject = new JSONObject(suggestItemJSONString);
                SuggestItem suggestItem = SuggestItemBuilder.getSuggestItemFromJSON(context, suggestItemJSONObject);
                address.setSuggestItem(suggestItem);
                address.setCity(suggestItem.getCity());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // An absent extra clears any earlier suggest item, so the city below comes from the
            // source text.
            address.setSuggestItem(null);
        }

        String city = address.getSuggestItem() != null ? address.getSuggestItem().getCity() : StringUtils.getCityFromAddress(source.getStringExtra(ActivityUtils.SOURCE_PARAM));
        if (StringUtils.isEmpty(city)) {
            address.getAddressCity().setVisibility(View.GONE);
            ViewUtils.setViewVisible(address.getAddressCity(), false);
        } else {
            address.getAddressCity().setVisibility(View.VISIBLE);
            address.getAddressCity().setText(city);
        }
    }

    /**
     * Copies the three detail strings as found, so an absent extra sets that field to null.
     */
    public static void fillFromAddressDetailsFromIntent(FromAddress address, Intent source) {
        address.setEntrance(source.getStringExtra(ActivityUtils.ENTRANCE_PARAM));
        address.setApartment(source.getStringExtra(ActivityUtils.APARTMENT_PARAM));
        address.setComment(source.getStringExtra(ActivityUtils.COMMENT_PARAM));
    }

    public static Intent getSelectToAddressIntent(Class<?> activtiySelectionClass, Activity fromActivity, ToAddress address) {
        Intent intent = getSelectAddressIntent(activtiySelectionClass, fromActivity, address);

        intent.putExtra(ActivityUtils.TITLE_PARAM, fromActivity.getString(R.string.toAddressTitle));
        intent.putExtra(ActivityUtils.REQUEST_PARAM, TO_ADDRESS_REQUEST);
        return intent;
    }

    public static Intent getSelectStopAddressIntent(Class<?> activtiySelectionClass, Activity fromActivity, StopAddress address, int index) {
        Intent intent = getSelectAddressIntent(activtiySelectionClass, fromActivity, address);

        // The title gets index+1, so index 0 shows 1, while STOP_INDEX_PARAM keeps the zero-based
        // index.
        intent.putExtra(ActivityUtils.TITLE_PARAM, fromActivity.getString(R.string.stopTitle, index + 1));
        intent.putExtra(ActivityUtils.REQUEST_PARAM, STOP_ADDRESS_REQUEST);
        intent.putExtra(ActivityUtils.STOP_INDEX_PARAM, index);
        return intent;
    }

    /**
     * Builds the details-screen intent from an existing pickup address. Null fields are left out
     * of the Bundle rather than stored, and NEED_RETURN_RESULT is true.
     */
    public static Intent getFromAddressDetailsIntent(Activity fromActivity, FromAddress address) {
        Intent intent = new Intent(fromActivity, FromAddressDetailsActivity.class);
        Bundle data = new Bundle();

        addIfNotNull(data, address.getSource(), ActivityUtils.SOURCE_PARAM);
        addIfNotNull(data, address.getEntrance(), ActivityUtils.ENTRANCE_PARAM);
        addIfNotNull(data, address.getApartment(), ActivityUtils.APARTMENT_PARAM);
        addIfNotNull(data, address.getComment(), ActivityUtils.COMMENT_PARAM);

        data.putBoolean(ActivityUtils.NEED_RETURN_RESULT, true);
        intent.putExtras(data);

        return intent;
    }

    /**
     * Starts from the Bundle that NewOrderInfoActivity.prepareData builds for a From address and
     * adds the non-null detail strings. It sets NEED_RETURN_RESULT to false, the opposite of the
     * overload above.
     */
    public static Intent getFromAddressDetailsIntent(Activity fromActivity, String source, SuggestItem suggest, String entrance, String apartment, String comment) {
        Intent intent = new Intent(fromActivity, FromAddressDetailsActivity.class);
        Bundle data = NewOrderInfoActivity.prepareData(source, suggest, NewOrderInfoActivity.StartingAddressType.From);

        addIfNotNull(data, entrance, ActivityUtils.ENTRANCE_PARAM);
        addIfNotNull(data, apartment, ActivityUtils.APARTMENT_PARAM);
        addIfNotNull(data, comment, ActivityUtils.COMMENT_PARAM);

        data.putBoolean(ActivityUtils.NEED_RETURN_RESULT, false);
        intent.putExtras(data);
        return intent;
    }

    /**
     * Because nulls are skipped, the receiver sees a missing key, which Bundle.getString also
     * reports as null.
     */
    private static void addIfNotNull(Bundle data, String value, String param) {
        if (value != null) {
            data.putString(param, value);
        }
    }

    /**
     * ACTION_DIAL opens a dialer with the number filled in rather than placing the call, and the
     * value is appended to "tel:" as is. If no app can handle it, a message is shown instead of
     * letting the exception escape.
     */
    public static void call(Activity activity, CharSequence value) {
        String uri = "tel:" + value;
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(uri));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            MessageProvider.showMessage(activity, R.string.errorNoPhoneClientFound);
        }
    }

    /**
     * Picks the largest splash whose width threshold is at or below the current display width,
     * checking from 1440 downward. For example, 1000 px selects the 720 variant, and anything
     * under 320 keeps the 240x320 default.
     */
    public static void loadSplashImage(Activity activity) {
        int imageResId = R.drawable.splash240x320;

        if (getDisplayWidth(activity) >= 1440) {
            imageResId = R.drawable.splash1440x2560;
        } else if (getDisplayWidth(activity) >= 1080) {
            imageResId = R.drawable.splash1080x1920;
        } else if (getDisplayWidth(activity) >= 720) {
            imageResId = R.drawable.splash720x1280;
        } else if (getDisplayWidth(activity) >= 540) {
            imageResId = R.drawable.splash540x960;
        } else if (getDisplayWidth(activity) >= 480) {
            imageResId = R.drawable.splash480x800;
        } else if (getDisplayWidth(activity) >= 320) {
            imageResId = R.drawable.splash320x480;
        }

        // The activity's content must already include an ImageView with id splashImage.
        ImageView splash = (ImageView) activity.findViewById(R.id.splashImage);
        splash.setImageDrawable(ResourceUtils.getDrawable(activity, imageResId));
    }

    /**
     * Fills a fresh DisplayMetrics from the default display and returns widthPixels, the width in
     * the current orientation.
     */
    private static int getDisplayWidth(Activity activity) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels;
    }
}
