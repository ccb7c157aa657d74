/*
 * Shows a list of cities or taxi services and returns the chosen one to the calling activity as a
 * result. Callers use selectCities or selectServices, which store the list in a static SparseArray
 * under a counter id and start this activity for a result, with the id and list type as extras.
 * onCreate reads both back and builds the matching adapter. Service rows show name, cities, a
 * highlight for the selected service, an info icon that opens OfficeInfoActivity, and an icon that
 * may load later and is cached in a static map that getBitmap reads. In city mode setupLocation
 * offers the city that contains the last location; a pick returns "selected_city" or
 * "selected_service".
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiCaller;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;

public class ListActivity extends TaxiCallerActivity {
    private static final String LIST_ID_PARAM = "list_id";
    private static final String LIST_TYPE_PARAM = "list_type";
    private static final int LIST_CITES = 1;
    private static final int LIST_SERVICES = 2;

    /**
     * Lists are handed to the started activity through this static map, since the extras carry
     * only the id and type.
     */
    private static final SparseArray<Object> mLists = new SparseArray<>();
    /**
     * Counter for list ids starting at 0: the first select call stores its list under 0, the next
     * under 1.
     */
    private static volatile int mListId = 0;
    /**
     * Service icons by service key, filled in setIcon and read by getBitmap; being static, it
     * outlives any single instance.
     */
    private static Map<String, Bitmap> mBitmapList = new HashMap<>();

    private ListView mListView;
    /**
     * Set only in city mode and read by setupLocation to find the city around the last location.
     */
    private List<ServiceListProvider.CityInfo> mCitiesList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skips all setup if the activity is already finishing after the base onCreate.
        if (!isFinishing()) {
            // A missing type reads as 0, which matches neither case, so no content view or adapter
            // is set.
            switch (getIntent().getIntExtra(LIST_TYPE_PARAM, 0)) {
                case LIST_CITES:
                    // Only city mode calls buildGoogleApiClient; setupLocation reads mCitiesList,
                    // which only this branch sets.
                    buildGoogleApiClient();
                    setContentView(R.layout.activity_city_list);
                    mListView = (ListView) findViewById(R.id.listView);
                    // A missing id reads as -1; the stored Object is cast unchecked back to the
                    // city list type.
                    setupCities((List<ServiceListProvider.CityInfo>) mLists.get(getIntent().getIntExtra(LIST_ID_PARAM, -1)));
                    break;
                case LIST_SERVICES:
                    setContentView(R.layout.activity_list);
                    mListView = (ListView) findViewById(R.id.listView);
                    setupServices((List<ServiceListProvider.ServiceInfo>) mLists.get(getIntent().getIntExtra(LIST_ID_PARAM, -1)));
                    break;
            }
        }
    }

    @Override
    protected boolean needCustomizationForStart() {
        return false;
    }

    @Override
    protected boolean isNavigationDrawerEnabled() {
        return false;
    }

    private void setupServices(final List<ServiceListProvider.ServiceInfo> services) {
        mActionBar.setTitle(R.string.menuSelectService);
        mListView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return services.size();
            }

            @Override
            public Object getItem(int position) {
                return services.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Row ids are positions, since the list entries carry no numeric id.
                return position;
            }

            @Override
            public View getView(int position, View view, ViewGroup group) {
                if (view == null) {
                    view = View.inflate(ListActivity.this, R.layout.list_item_company, null);
                }
                // Recycled rows must be rebound to the current service
                setServiceViewData(services.get(position), view);
                return view;
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent resultData = new Intent();
                // Only the service key goes back; the caller looks up the service from it.
                resultData.putExtra("selected_service", services.get(i).getKey());
                setResult(Activity.RESULT_OK, resultData);
                finish();
            }
        });
    }

    private void setServiceViewData(final ServiceListProvider.ServiceInfo service, View view) {
        TextView taxiName = (TextView) view.findViewById(R.id.taxiName);
        taxiName.setText(service.getName());
        TextView taxiArea = (TextView) view.findViewById(R.id.taxiArea);
        // Cities are joined with ", ", so ["A", "B"] shows as "A, B".
        taxiArea.setText(TextUtils.join(", ", service.getCitiesForShow()));

        final ImageView infoIcon = (ImageView) view.findViewById(R.id.infoIcon);
        final ImageView taxiIcon = (ImageView) view.findViewById(R.id.taxiIcon);

        ServiceListProvider.ServiceInfo selectedService = ServiceListProvider.instance().getSelectedService();
        boolean isSelectedService = service.equals(selectedService);
        // Both branches set the background, because a reused row may carry the highlight of a
        // previously selected service.
        if (isSelectedService) {
            view.setBackgroundColor(getResources().getColor(R.color.accent));
        } else {
            view.setBackground(null);
        }

        // The listener is replaced on each bind so a reused row opens info for its current
        // service.
        infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTaxiInfo(service);
            }
        });

        // The tag records which service the row shows now; setIcon compares it before drawing a
        // late icon.
        taxiIcon.setTag(service);
        // The icon check and listener registration run under the service's lock, so code locking
        // the same service sees them as one step.
        synchronized (service) {
            if (service.getIcon() != null) {
                setIcon(taxiIcon, service);
            } else {
                // Placeholder car image shown until the listener reports the loaded icon.
                taxiIcon.setImageResource(R.drawable.ic_big_car);
                service.setListener(new ServiceListProvider.LoadIconListener() {
                    @Override
                    public void onLoad() {
                        // onLoad posts to the UI thread because setIcon changes views.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setIcon(taxiIcon, service);
                            }
                        });
                    }
                });
            }
        }
    }

    private void showTaxiInfo(final ServiceListProvider.ServiceInfo service) {
        // The request timeout comes from the check_connection_timeout integer resource.
        ApiCaller.getCustomOfficeInfo(this, service.getKey(), getResources().getInteger(R.integer.check_connection_timeout),
                new ApiCaller.ResultListener() {
                    @Override
                    public void onResult(int resultCode, JSONObject jObject) {
                        // Code 0 means success and opens the info screen; any other code goes to
                        // MessageProvider.showError. A success with a null object does nothing.
                        if (resultCode == 0) {
                            if (jObject != null) {
                                try {
                                    final JSONObject dataObject = jObject.getJSONObject(ApiConst.DATA_OBJECT);
                                    // The service key is added to the office data so
                                    // OfficeInfoActivity receives it along with the other fields.
                                    dataObject.put("key", service.getKey());
                                    Intent infoIntent = new Intent(ListActivity.this, OfficeInfoActivity.class);
                                    infoIntent.putExtra("data", dataObject.toString());
                                    startActivity(infoIntent);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            MessageProvider.showError(ListActivity.this, resultCode, jObject);
                        }
                    }
                });
    }

    private void setIcon(ImageView icon, ServiceListProvider.ServiceInfo service) {
        Bitmap bitmap = service.getIcon();
        // A recycled row may show another service by the time this service's icon loads.
        if (icon.getTag() == service)
            icon.setImageBitmap(bitmap);
        // The bitmap is cached even when the row has moved on, so getBitmap still finds it by key.
        mBitmapList.put(service.getKey(), bitmap);
    }

    private void setupCities(final List<ServiceListProvider.CityInfo> cities) {
        mCitiesList = cities;
        mActionBar.setTitle(R.string.menuSelectCity);
        mListView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return cities.size();
            }

            @Override
            public Object getItem(int position) {
                return cities.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View view, ViewGroup group) {
                if (view == null) {
                    view = View.inflate(ListActivity.this, R.layout.list_item_city, null);
                }
                // Recycled rows must be rebound to the current city
                setCityViewData(cities.get(position), view);
                return view;
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The result carries the city's toString text, the same text the row shows.
                selectCity(cities.get(i).toString());
            }
        });
    }

    private void setCityViewData(ServiceListProvider.CityInfo city, View view) {
        TextView cityName = (TextView) view.findViewById(R.id.textView1);
        cityName.setText(city.toString());

        String selectedCity = ServiceListProvider.instance().getSelectedCity();
        // A row is marked selected when the city's name equals the provider's selected city name.
        boolean selected = city.getName().equals(selectedCity);
        final ImageView selectedView = (ImageView) view.findViewById(R.id.selectedMark);
        ViewUtils.setViewVisible(selectedView, selected);
    }

    @Override
    protected void setupLocation() {
        final TextView currentLocationItem = (TextView) findViewById(R.id.currentLocationItem);
        String cityName = null;
        // The first city whose isWithin accepts the last latitude and longitude wins; later
        // matches are ignored.
        for (ServiceListProvider.CityInfo city : mCitiesList) {
            if (city.isWithin(mLastLocation.getLatitude(), mLastLocation.getLongitude())) {
                cityName = city.getName();
                break;
            }
        }
        // Copied into a final local so the click listener can capture it.
        final String currentCityName = cityName;
        if (currentCityName != null) {
            currentLocationItem.setText(currentCityName);
            currentLocationItem.setBackgroundResource(R.drawable.list_selector);
            currentLocationItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectCity(currentCityName);
                }
            });
        } else {
            // No click listener is set in this branch, so the "city not found" item does nothing
            // when tapped.
            currentLocationItem.setText(R.string.cityNotFound);
        }
    }

    private void selectCity(String cityName) {
        Intent resultData = new Intent();
        resultData.putExtra("selected_city", cityName);
        setResult(Activity.RESULT_OK, resultData);
        finish();
    }

    private static void select(TaxiCallerActivity parent, Object list, int listType, int request) {
        Intent intent = new Intent(parent, ListActivity.class);

        // Ids only grow, so SparseArray.append can add the entry at the end without searching.
        int listId = generateListId();
        mLists.append(listId, list);

        intent.putExtra(LIST_ID_PARAM, listId);
        intent.putExtra(LIST_TYPE_PARAM, listType);
        // The request code tells the caller's onActivityResult which kind of selection has
        // returned.
        parent.startActivityForResult(intent, request);
    }

    public static void selectCities(TaxiCallerActivity parent, List<ServiceListProvider.CityInfo> cities) {
        select(parent, cities, LIST_CITES, ActivityUtils.SELECT_CITY_REQUEST);
    }

    public static void selectServices(TaxiCallerActivity parent, List<ServiceListProvider.ServiceInfo> services) {
        select(parent, services, LIST_SERVICES, ActivityUtils.SELECT_SERVICE_REQUEST);
    }

    private static int generateListId() {
        // Post-increment returns the old value and then advances the counter.
        return mListId++;
    }

    /**
     * Returns null for a key whose icon has not been loaded and shown yet.
     */
    public static Bitmap getBitmap(String serviceKey) {
        return mBitmapList.get(serviceKey);
    }
}
