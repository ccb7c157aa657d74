/*
 * Merges two asynchronous forward-geocoding results for one target point, an address list and a
 * single suggest item, and reports the item to use once both have arrived, in either order. Each
 * add method stores its value, bumps a shared counter and checks whether the counter has reached
 * two. The counter is never reset, so any later add re-runs the choice with the newest values.
 */
package ru.zenrenix.tmtaxicaller.utils;

import java.util.List;

import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;

public class ForwardGeoCodingResultsCombiner {

    // Number of result sets (address list and single item) expected before combining
    private final static int COMBINE_STAGES = 2;

    private int mAdded = 0;

    private FinishCombineListener mNearestListener;
    private SuggestItem mSingleItem;
    private List<DbAndTMAddresses.AddressItem> mAddressItems;
    private GeoUtils.CommonGeoPoint mTarget;

    public ForwardGeoCodingResultsCombiner(GeoUtils.CommonGeoPoint target, FinishCombineListener nearestListener) {
        mNearestListener = nearestListener;
        mTarget = target;
    }

    public void addAddressItems(List<DbAndTMAddresses.AddressItem> addressItems) {
        mAddressItems = addressItems;
        ++mAdded;
        checkForFinish();
    }

    public void addSingleItem(SuggestItem suggestItem) {
        mSingleItem = suggestItem;
        ++mAdded;
        checkForFinish();
    }

    private void checkForFinish() {
        if (mAdded < COMBINE_STAGES)
            return;

        SuggestItem nearestAddressItem = null;
        // An empty list falls back to the single item; if that is also null, no callback fires.
        if (mAddressItems.size() == 0) {
            nearestAddressItem = mSingleItem;
        }
        else {
            nearestAddressItem = mAddressItems.get(0);
            boolean maximalPrecision = false;
            if (mSingleItem instanceof ApiWrapper.GeoInfo) {
                maximalPrecision = ((ApiWrapper.GeoInfo)mSingleItem).isMaximalPrecision();
            }

            // The single item replaces the list's first entry only when it is a GeoInfo at maximal
            // precision and strictly closer to the target, for example 0.4 km against 1.2 km. A
            // tie keeps the list entry.
            if (maximalPrecision && (GeoUtils.getDistanceInKm(mTarget, mSingleItem.getGeoPoint()) < GeoUtils.getDistanceInKm(mTarget, nearestAddressItem.getGeoPoint()))) {
                nearestAddressItem = mSingleItem;
            }
        }

        if (nearestAddressItem != null) {
            mNearestListener.onResult(nearestAddressItem);
        }
    }

    public  interface FinishCombineListener {
        public void onResult(SuggestItem nearestSuggestItem);
    }

}
