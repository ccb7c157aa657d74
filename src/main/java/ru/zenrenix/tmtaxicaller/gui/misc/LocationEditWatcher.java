/*
 * Holds only the ILocationEditWatcher interface, through which an address screen gives and takes
 * address text, found locations, geocoding's end and its progress views.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import android.widget.ImageView;
import android.widget.ProgressBar;

import ru.zenrenix.tmtaxicaller.domain.SuggestItem;

/**
 * What an address screen gives the address search (AddressObservableFactory).
 */
public class LocationEditWatcher {

    public interface ILocationEditWatcher {
        String onGetAddress();

        void onSetAddress(String address);

        void onLocationDefined(SuggestItem item);

        void onFinishGeocoding();

        void returnAddressToMap();

        ImageView onGetHiddingIcon();

        ProgressBar onGetAddressProgress();
    }
}
