/*
 * Wires an InstantAutoComplete field, the suggestion list and a search button into
 * AddressObservableFactory. The factory is also given this activity as its ILocationEditWatcher,
 * whose methods read and store the last searched text, record the defined suggestion and hand back
 * the icon and progress views. returnAddressToMap ends the screen with either the defined
 * suggestion and its coordinates or the raw typed text.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.gui.misc.InstantAutoComplete;
import ru.zenrenix.tmtaxicaller.gui.misc.LocationEditWatcher;
import ru.zenrenix.tmtaxicaller.gui.misc.rx.AddressObservableFactory;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;

import rx.subjects.PublishSubject;

/**
 * Finds an address as the user types (AddressObservableFactory does the searching) and returns the
 * chosen one to the caller.
 */
public class SelectAddressActivity extends TaxiCallerActivity implements LocationEditWatcher.ILocationEditWatcher {
    private InstantAutoComplete mAddressEdit;
    private ImageView mAddressTypeIcon;
    private ProgressBar mAddressProgress;

    /**
     * The address text the search last worked on; text equal to it starts no new search.
     */
    private String mAddress;
    /**
     * Set by onLocationDefined; when non-null, returnAddressToMap returns its text, coordinates
     * and JSON instead of the typed text.
     */
    private SuggestItem mDefinedItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isFinishing()) {
            setContentView(R.layout.activity_select_address);
            // The title comes from the caller's TITLE_PARAM extra.
            mActionBar.setTitle(getIntent().getStringExtra(ActivityUtils.TITLE_PARAM));

            mAddressEdit = (InstantAutoComplete) findViewById(R.id.addressEdit);
            mAddressTypeIcon = (ImageView) findViewById(R.id.addressTypeIcon);
            mAddressProgress = (ProgressBar) findViewById(R.id.addressProgress);
            ListView suggestList = (ListView) findViewById(R.id.suggestList);

            // The caller's SOURCE_PARAM text prefills the field.
            mAddressEdit.setText(getIntent().getStringExtra(ActivityUtils.SOURCE_PARAM));

            // Each search button tap pushes the field's current text into this subject, which the
            // factory receives along with the field and the list.
            final PublishSubject<String> searchClicks = PublishSubject.create();
            findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchClicks.onNext(mAddressEdit.getText().toString());
                }
            });

            new AddressObservableFactory(this, mAddressEdit, suggestList, this, searchClicks).startObserving();
        }
    }

    /**
     * Turns the suggestions into one plain text row each, using each item's toString, in list
     * order.
     */
    public BaseAdapter getStandardAdapter(List<SuggestItem> items) {
        List<String> texts = new ArrayList<String>();
        for (SuggestItem item : items) {
            texts.add(item.toString());
        }
        return new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, texts);
    }

    @Override
    public String onGetAddress() {
        return mAddress;
    }

    @Override
    public void onSetAddress(String address) {
        mAddress = address;
    }

    @Override
    public void onLocationDefined(SuggestItem item) {
        mDefinedItem = item;
    }

    /**
     * Shows the defined address in the field; the search skips this text since it equals
     * mAddress.
     */
    @Override
    public void onFinishGeocoding() {
        mAddressEdit.setText(mAddress);
        // Puts the cursor after the last character.
        mAddressEdit.setSelection(mAddressEdit.getText().length());
    }

    @Override
    public void returnAddressToMap() {
        Intent result = new Intent();
        if (mDefinedItem != null) {
            result.putExtra(ActivityUtils.SOURCE_PARAM, mDefinedItem.toString());
            result.putExtra(ActivityUtils.LATITUDE_PARAM, mDefinedItem.getGeoPoint().getLatitude());
            result.putExtra(ActivityUtils.LONGITUDE_PARAM, mDefinedItem.getGeoPoint().getLongitude());
            result.putExtra(ActivityUtils.SUGGEST_ITEM_PARAM, mDefinedItem.toJSON().toString());
        } else {
            // With no defined suggestion only the typed text is returned, without coordinates or
            // suggest JSON.
            result.putExtra(ActivityUtils.SOURCE_PARAM, mAddressEdit.getText().toString());
        }
        // Echoes back the stop index the caller passed, 0 when absent, so NewOrderInfoActivity
        // knows which stop to fill.
        result.putExtra(ActivityUtils.STOP_INDEX_PARAM, getIntent().getIntExtra(ActivityUtils.STOP_INDEX_PARAM, 0));
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public ImageView onGetHiddingIcon() {
        return mAddressTypeIcon;
    }

    @Override
    public ProgressBar onGetAddressProgress() {
        return mAddressProgress;
    }

    @Override
    public boolean isSupportingActivity() {
        return true;
    }
}
