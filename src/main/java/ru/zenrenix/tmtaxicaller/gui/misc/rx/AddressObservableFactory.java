/*
 * Builds the reactive pipeline behind an address input field. Debounced text changes,
 * search-button emissions and list picks become queries. Each query is routed by the configured
 * geocoding source to a local database search, ApiWrapper remote calls or Yandex geocoding, and
 * the latest result list fills the suggestion ListView. Picking a street stores it as the last
 * address, writes "street, " into the field and pushes the street into a subject that loads its
 * houses; later text is then filtered against those cached houses instead of starting a fresh
 * street search. mLastAddress and mLastHouses are the shared state that links picking, house
 * loading and filtering. startObserving must be called after construction for anything to run, and
 * results, progress and the chosen location are reported through the ILocationEditWatcher
 * callbacks.
 */
package ru.zenrenix.tmtaxicaller.gui.misc.rx;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses;
import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses.AddressItem;
import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses.AddressType;
import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses.House;
import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses.Street;
import ru.zenrenix.tmtaxicaller.db.LocalDb;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.domain.SuggestItemBuilder;
import ru.zenrenix.tmtaxicaller.gui.forms.SelectAddressActivity;
import ru.zenrenix.tmtaxicaller.gui.misc.InstantAutoComplete;
import ru.zenrenix.tmtaxicaller.gui.misc.LocationEditWatcher;
import ru.zenrenix.tmtaxicaller.utils.AnimationUtils;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils.SuggestItemListener;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper.GeoInfo;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.Customization.GeoCoding;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

public class AddressObservableFactory {
    /**
     * Debounce in milliseconds for the Local and LocalThanYandex sources, whose first lookup needs
     * no remote call. setupSearchDelay picks between this and the remote value, and startObserving
     * passes the choice to addressObservable.
     */
    private static final int LOCAL_GEOCODING_DELAY = 300;
    /**
     * Longer debounce for every source that may call a remote service on the first lookup. This
     * includes LocalAndYandex, which always queries Yandex alongside the local database.
     */
    private static final int REMOTE_GEOCODING_DELAY = 1500;

    private InstantAutoComplete mAddressEdit;
    private ListView mSuggestListView;

    private ExecutorService mExecutorService;
    /**
     * Houses of the street last loaded by suggestHouses. Null means they are not loaded, and
     * geoCodeLocalOrZenreNix uses that null to choose between downloading houses again and just
     * filtering them in checkLastSuggestion.
     */
    private List<SuggestItem> mLastHouses;
    /**
     * Read once in the constructor and used to route queries. suggestHouses, setupSearchDelay and
     * needAdditionalYandexGeoCodingForHouse instead read the source from Customization on every
     * call.
     */
    private Customization.GeoCoding.Source mGeoCodingSource;

    private LocationEditWatcher.ILocationEditWatcher mLocationRecognizer;

    /**
     * Street, house or point the user last picked. While its text stays inside the query, lookups
     * are narrowed to it instead of searching all streets and points again.
     */
    private AddressItem mLastAddress = null;
    private Context mContext;
    /**
     * Emits a street each time one is picked, and addressObservable turns each emission into a
     * house-loading stream.
     */
    private PublishSubject<DbAndTMAddresses.Street> mStreetHousesObservable;
    private int mTimerInterval;
    /**
     * Texts of picked points, houses and non-address items are fed back into the query pipeline
     * here, so a pick is looked up without waiting for the debounce.
     */
    private PublishSubject<String> mSelectFromListObservable;
    private Observable<String> mSearchClickObservable;
    /**
     * Set by a list click and cleared once the next result has been shown. While it is set, a
     * result made of a single house is sent straight back to the map.
     */
    private boolean mListClicked = true;

    /**
     * Stores the views and the watcher, creates both subjects and chooses the debounce interval.
     * No stream is subscribed until startObserving is called.
     */
    public AddressObservableFactory(Context context, InstantAutoComplete addressEdit, ListView suggestListView,
                                    LocationEditWatcher.ILocationEditWatcher locationRecognizer,
                                    Observable<String> searchClickObservable) {
        mContext = context;
        mAddressEdit = addressEdit;
        mSuggestListView = suggestListView;
        mLocationRecognizer = locationRecognizer;
        mSearchClickObservable = searchClickObservable;
        mGeoCodingSource = Customization.GeoCoding.getSource();
        mListClicked = false;
        mSelectFromListObservable = PublishSubject.create();
        mStreetHousesObservable = PublishSubject.create();
        setupSearchDelay();
    }

    private void setupSearchDelay() {
        // Each Source constant listed here maps to one of the two delays. A value not listed
        // leaves mTimerInterval at its default of 0, so the debounce would not wait at all.
        switch (Customization.GeoCoding.getSource()) {
            case Yandex:
                mTimerInterval = REMOTE_GEOCODING_DELAY;
                break;
            case Local:
                mTimerInterval = LOCAL_GEOCODING_DELAY;
                break;
            case ZenreNix:
                mTimerInterval = REMOTE_GEOCODING_DELAY;
                break;
            case LocalThanYandex:
                mTimerInterval = LOCAL_GEOCODING_DELAY;
                break;
            case ZenreNixThanYandex:
                mTimerInterval = REMOTE_GEOCODING_DELAY;
                break;
            case LocalAndYandex:
                mTimerInterval = REMOTE_GEOCODING_DELAY;
                break;
            case ZenreNixAndYandex:
                mTimerInterval = REMOTE_GEOCODING_DELAY;
                break;
        }
    }

    // Houses of a selected street merged with geocoding of typed, searched and selected text
    public Observable<List<SuggestItem>> addressObservable(int debounceTime) {
        // switchOnNext subscribes only to the latest inner stream, so a new street pick or a new
        // query drops any result still in flight. For example, typing again while a remote lookup
        // runs discards that lookup's list.
        return Observable.switchOnNext(
                mStreetHousesObservable.map(new Func1<Street, Observable<List<SuggestItem>>>() {
                    @Override
                    public Observable<List<SuggestItem>> call(Street street) {
                        try {
                            // Houses are loaded on an io thread and cached in mLastHouses on the
                            // main thread, so the later filtering in checkLastSuggestion sees
                            // them.
                            return suggestHouses(street)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .doOnNext(new Action1<List<SuggestItem>>() {
                                        @Override
                                        public void call(List<SuggestItem> suggestItems) {
                                            mLastHouses = suggestItems;
                                        }
                                    });
                        } catch (IOException e) {
                            // An IOException from the house lookup yields an empty inner stream,
                            // so nothing is shown for that street and the outer pipeline keeps
                            // running.
                            e.printStackTrace();
                            return Observable.empty();
                        }
                    }
                })
                        .mergeWith(Events.text(mAddressEdit)
                                .distinctUntilChanged()
                                .doOnNext(new Action1<String>() {
                                    @Override
                                    public void call(String s) {
                                        // This runs on every raw text change, before the debounce,
                                        // so the list starts its partial fade as soon as typing
                                        // resumes. It runs only if the list is not fully opaque.
                                        if (mSuggestListView.getAlpha() != 1f) {
                                            AnimationUtils.getPartialFadeOutAnimation(mSuggestListView)
                                                    .start();
                                        }
                                    }
                                })
                                .debounce(debounceTime,TimeUnit.MILLISECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnNext(new Action1<String>() {
                                    @Override
                                    public void call(String s) {
                                        // The clear button appears only while the field has focus,
                                        // so text written into an unfocused field leaves it
                                        // hidden.
                                        if (mAddressEdit.isFocused())
                                            mAddressEdit.showClearButton();
                                    }
                                })
                                .filter(new Func1<String, Boolean>() {
                                    @Override
                                    public Boolean call(String s) {
                                        // Text equal to the address the watcher already holds is
                                        // dropped. Writing a chosen address into the field
                                        // therefore does not start a new lookup of that same text.
                                        return !s.equals(mLocationRecognizer.onGetAddress());
                                    }
                                })

                                .doOnNext(new Action1<String>() {
                                    @Override
                                    public void call(String s) {
                                        // Any other edit undoes the current pick by clearing the
                                        // error, the icon and the defined location. This happens
                                        // before the length check, so even text too short to
                                        // search resets them.
                                        mAddressEdit.setError(null);
                                        setIcon(null);
                                        mLocationRecognizer.onLocationDefined(null);
                                    }
                                })
                                .filter(new Func1<String, Boolean>() {
                                    @Override
                                    public Boolean call(String text) {
                                        // Only trimmed text of at least the configured minimum
                                        // length is searched. With a minimum of 3, " ab " is
                                        // dropped while "abc" goes on.
                                        return text.trim().length() >= Customization.getMinCharsForSearch();
                                    }
                                })
                                .observeOn(AndroidSchedulers.mainThread())
                                .mergeWith(mSearchClickObservable)
                                .mergeWith(mSelectFromListObservable)
                                .doOnNext(new Action1<String>() {
                                    @Override
                                    public void call(String s) {
                                        // Search-button and list-pick texts join the stream after
                                        // the filters, so they skip the debounce, the same-address
                                        // check and the minimum length, and every one of them
                                        // starts a lookup.
                                        showProgress();
                                        // The query is recorded in the watcher, and that recorded
                                        // text is what the filter above compares later edits
                                        // against.
                                        mLocationRecognizer.onSetAddress(s);
                                    }
                                })
                                .observeOn(Schedulers.io())
                                .map(new Func1<String, Observable<List<SuggestItem>>>() {
                                    @Override
                                    public Observable<List<SuggestItem>> call(String string) {
                                        // This map runs on an io thread, so synchronous work done
                                        // while building a stream stays off the main thread; the
                                        // local database search in getStreetsAndPOIsLocal is one
                                        // example. The stream returned here is subscribed later by
                                        // switchOnNext.
                                        Observable<List<SuggestItem>> observable = null;
                                        // Every source other than pure Yandex goes through the
                                        // local/ZenreNix path. The Yandex mixing for those
                                        // sources happens later, in addYandexStreetsIfNeeded and
                                        // checkLastSuggestion.
                                        switch (mGeoCodingSource) {
                                            case Yandex:
                                                observable = geoCodeWithYandex(string);
                                                break;
                                            case Local:
                                            case ZenreNix:
                                                observable = geoCodeLocalOrZenreNix(string);
                                                break;
                                            case LocalThanYandex:
                                            case ZenreNixThanYandex:
                                            case LocalAndYandex:
                                            case ZenreNixAndYandex:
                                                observable = geoCodeLocalOrZenreNix(string);
                                                break;

                                        }
                                        return observable;
                                    }
                                })
                        )
        );
    }

    /**
     * Bridges the ApiWrapper.reverseGeoCodeWithYandex callback into a stream that emits one list,
     * and a null result becomes an empty list, which later reads as no matches. The subject never
     * calls onCompleted here, and only subscribers present when the callback fires receive the
     * list.
     */
    public Observable<List<SuggestItem>> geoCodeWithYandex(final String searchAddress) {
        final PublishSubject<List<SuggestItem>> subject = PublishSubject.create();
        ApiWrapper.reverseGeoCodeWithYandex(mContext, searchAddress, new SuggestItemListener<SuggestItem>() {
            @Override
            public void onResult(List<SuggestItem> geoInfoList) {
                if (geoInfoList != null) {
                    subject.onNext(geoInfoList);
                } else {
                    List<SuggestItem> result = new ArrayList<SuggestItem>();
                    subject.onNext(result);
                }
            }
        });
        return subject;
    }

    /**
     * Searches the local database synchronously, at call time, for up to the configured maximum
     * number of streets and points, and any exception gives an empty list. A BehaviorSubject keeps
     * the list, so a subscriber that arrives later still receives it.
     */
    public Observable<List<SuggestItem>> getStreetsAndPOIsLocal(String searchAddress) {
        int maxObjectsCount = Customization.getMaxSearchedItemsCount();
        BehaviorSubject<List<SuggestItem>> subject = BehaviorSubject.create();
        List<SuggestItem> objects;

        try {

            objects = SuggestItemBuilder.toSuggestItemList(LocalDb.instance(mContext).getStreetsAndPOIs(mContext, searchAddress, maxObjectsCount));
        } catch (Exception e) {
            objects = new ArrayList<SuggestItem>();
        }

        subject.onNext(objects);
        return subject;
    }

    /**
     * Uses the same callback bridge as geoCodeWithYandex, here for streets and points from
     * ApiWrapper.getStreetsAndPOIFromTM, and converts the address items into suggestion items
     * before emitting.
     */
    public Observable<List<SuggestItem>> getStreetsAndPOIsTM(String searchAddress) {
        final PublishSubject<List<SuggestItem>> subject = PublishSubject.create();
        ApiWrapper.getStreetsAndPOIFromTM(mContext, searchAddress, new SuggestItemListener<DbAndTMAddresses.AddressItem>() {
            @Override
            public void onResult(List<AddressItem> geoInfoList) {
                if (geoInfoList != null) {
                    List<SuggestItem> convertedObjects = SuggestItemBuilder.toSuggestItemList(geoInfoList);
                    subject.onNext(convertedObjects);
                } else {
                    List<SuggestItem> result = new ArrayList<SuggestItem>();
                    subject.onNext(result);
                }
            }
        });
        return subject;
    }


    /**
     * Pure Yandex has no case here, so result stays null for it. This path is reached only from
     * geoCodeLocalOrZenreNix, which the Yandex source never calls.
     */
    public Observable<List<SuggestItem>> suggestStreetsAndPOIs(String searchAddress) {
        Observable<List<SuggestItem>> result = null;
        switch (mGeoCodingSource) {
            case Local:
            case LocalThanYandex:
            case LocalAndYandex: {
                result = getStreetsAndPOIsLocal(searchAddress);
                break;
            }
            case ZenreNix:
            case ZenreNixThanYandex:
            case ZenreNixAndYandex: {
                result = getStreetsAndPOIsTM(searchAddress);
                break;
            }
        }
        // The street-and-point stream then gets Yandex results added, or used as a fallback,
        // depending on the source.
        return addYandexStreetsIfNeeded(result, searchAddress);
    }

    /**
     * For the Than sources Yandex is a fallback that runs only when the first list is empty. For
     * the And sources both lookups run and their lists are joined, first list first. Every other
     * source returns the stream unchanged.
     */
    public Observable<List<SuggestItem>> addYandexStreetsIfNeeded(Observable<List<SuggestItem>> streets, final String searchAddress) {
        switch (mGeoCodingSource) {
            case LocalThanYandex:
            case ZenreNixThanYandex: {
                streets = streets.flatMap(new Func1<List<SuggestItem>, Observable<List<SuggestItem>>>() {
                    @Override
                    public Observable<List<SuggestItem>> call(List<SuggestItem> suggestItems) {
                        // For example, three local streets pass straight through, while zero
                        // streets switch to a Yandex lookup of the same text.
                        return suggestItems.size() > 0 ? Observable.just(suggestItems) : geoCodeWithYandex(searchAddress);
                    }
                });
                break;
            }
            case LocalAndYandex:
            case ZenreNixAndYandex: {
                // zipWith pairs the first list from each stream, so the joined list is emitted
                // only after both have answered. For example, two local items and one Yandex item
                // give a list of three.
                streets = streets.zipWith(geoCodeWithYandex(searchAddress), new Func2<List<SuggestItem>, List<SuggestItem>, List<SuggestItem>>() {
                    @Override
                    public List<SuggestItem> call(List<SuggestItem> suggestItems, List<SuggestItem> suggestItems2) {
                        List<SuggestItem> result = new ArrayList<>();
                        result.addAll(suggestItems);
                        result.addAll(suggestItems2);
                        return result;
                    }
                });
                break;
            }

        }
        return streets;
    }

    /**
     * Loads the street's houses, which also stores them in mLastHouses, and then filters them
     * against the current text. If loading throws, this returns an empty stream.
     */
    public Observable<List<SuggestItem>> downloadAndCheckSuggestion(Street lastStreet) {
        Observable<List<SuggestItem>> observable = null;
        try {
            observable = suggestHouses(lastStreet)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(new Func1<List<SuggestItem>, Observable<List<SuggestItem>>>() {
                        @Override
                        public Observable<List<SuggestItem>> call(List<SuggestItem> suggestItems) {
                            // The loaded list itself is ignored here. checkLastSuggestion reads
                            // mLastHouses instead, which suggestHouses has set before emitting.
                            return checkLastSuggestion();
                        }
                    });
        } catch (IOException e) {
            e.printStackTrace();
            observable = Observable.empty();
        }
        return observable;
    }

    /**
     * Filters the cached houses against the current field text and decides whether Yandex should
     * add to or replace the result. If the list view has no adapter, the result is an empty list.
     */
    public Observable<List<SuggestItem>> checkLastSuggestion() {
        ListAdapter adapter = mSuggestListView.getAdapter();
        final List<SuggestItem> filteredHouses = new ArrayList<>();
        if (adapter != null) {
            // The field text is read at this moment, not the query string, so filtering uses
            // whatever the field holds when the stream runs.
            String testText = mAddressEdit.getEditableText().toString();
            if (mLastHouses != null) {
                boolean hasExactMatch = false;
                // Only House items are considered. A house is kept when it contains the text, and
                // an exact match means its full text equals the field text, ignoring case.
                for (SuggestItem house : mLastHouses)
                    if (house instanceof House) {
                        if (((House) house).contains(testText))
                            filteredHouses.add(house);
                        if (house.toString().equalsIgnoreCase(testText))
                            hasExactMatch = true;
                    }
                if (needAdditionalYandexGeoCodingForHouse(hasExactMatch)) {
                    // Yandex items are appended unless their text equals, ignoring case, a house
                    // already kept. The combined list is then sorted by GeoUtils.sortGeoInfoList.
                    return geoCodeWithYandex(testText)
                            .map(new Func1<List<SuggestItem>, List<SuggestItem>>() {
                                @Override
                                public List<SuggestItem> call(List<SuggestItem> suggestItems) {
                                    for (SuggestItem newItem : suggestItems) {
                                        boolean alreadyExists = false;
                                        for (SuggestItem oldItem : filteredHouses) {
                                            if (oldItem.toString().equalsIgnoreCase(newItem.toString())) {
                                                alreadyExists = true;
                                                break;
                                            }
                                        }
                                        if (!alreadyExists)
                                            filteredHouses.add(newItem);
                                    }
                                    GeoUtils.sortGeoInfoList(filteredHouses);
                                    return filteredHouses;
                                }
                            });
                }
            } else if (Customization.GeoCoding.useYandex() && adapter.getCount() == 0) {
                return geoCodeWithYandex(testText);
            }
        }
        return Observable.just(filteredHouses);
    }


    public Observable<List<SuggestItem>> geoCodeLocalOrZenreNix(String searchAddress) {
        // The single-thread executor is created once, on first use, with a second null check under
        // the class lock. Every query is subscribed on this executor, so the queries start one at
        // a time, in arrival order.
        if (mExecutorService == null) {
            synchronized (getClass()) {
                if (mExecutorService == null)
                    mExecutorService = Executors.newFixedThreadPool(1);
            }
        }
        Observable<List<SuggestItem>> result;
        // With no pick yet, a fresh street-and-point search runs and any cached houses are
        // dropped.
        if (mLastAddress == null) {
            result = suggestStreetsAndPOIs(searchAddress);
            mLastHouses = null;
        } else {
            if (!mLastAddress.containedIn(searchAddress)) {
                // If the pick was a house and its street still appears in the text, only the house
                // part is being edited. The street's houses are then filtered, after being
                // downloaded first if none are cached.
                if (mLastAddress.getType() == AddressType.House && mLastAddress.getParent().containedIn(searchAddress)) {
                    if (mLastHouses == null)
                        result = downloadAndCheckSuggestion((Street) mLastAddress.getParent());
                    else
                        result = checkLastSuggestion();

                } else {
                    // Forgetting the pick means later queries search all streets and points again
                    // until the user picks something new.
                    mLastAddress = null;
                    result = suggestStreetsAndPOIs(searchAddress);
                    mLastHouses = null;
                }
            } else {
                // The chosen address is still in the text. Houses are loaded first if none are
                // cached and the address is a house whose street still matches; a chosen point is
                // looked up again by its text without the bracketed city, since it has no houses
                // to filter.
                if (mLastHouses == null) {
                    if (mLastAddress.getType() == AddressType.House && mLastAddress.getParent().containedIn(searchAddress)) {
                        result = downloadAndCheckSuggestion((Street) mLastAddress.getParent());
                    } else if (mLastAddress.getType() == AddressType.POI) {
                        result = suggestStreetsAndPOIs(StringUtils.stripOfCity(searchAddress));
                    } else {
                        result = checkLastSuggestion();
                    }

                } else {
                    result = checkLastSuggestion();
                }
            }
        }
        // subscribeOn makes the stream start its work on the single executor thread. That work
        // includes waiting for callbacks and loading houses.
        result = result.subscribeOn(Schedulers.from(mExecutorService));
        return result;
    }


    /**
     * The context must be a SelectAddressActivity, since any other context makes this cast throw a
     * ClassCastException.
     */
    private BaseAdapter getStandardAdapter(List<SuggestItem> objects) {
        return ((SelectAddressActivity) mContext).getStandardAdapter(objects);
    }

    /**
     * Subscribes to the pipeline and renders each result on the main thread. Each call adds one
     * more subscription to the same subjects and field, so it is meant to be called once after
     * construction.
     */
    public void startObserving() {
        addressObservable(mTimerInterval)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<SuggestItem>>() {
                    @Override
                    public void call(final List<SuggestItem> suggestItems) {
                        hideProgress();
                        // An empty list shows an error on the field and clears the defined
                        // location. It then still reaches the else branch below, which installs an
                        // empty adapter.
                        if (suggestItems.size() == 0) {
                            showEmptyListError();
                            mLocationRecognizer.onLocationDefined(null);
                        }

                        // A single GeoInfo result is taken as the answer at once: location,
                        // address and finish are reported before the list is shown. Clicking it
                        // reports them again, and it returns to the map only if the field text
                        // already equals it.
                        if (suggestItems.size() == 1 && suggestItems.get(0) instanceof GeoInfo) {
                            mLocationRecognizer.onLocationDefined(suggestItems.get(0));
                            mLocationRecognizer.onSetAddress(suggestItems.get(0).toString());
                            mLocationRecognizer.onFinishGeocoding();
                            mSuggestListView.setAdapter(getStandardAdapter(suggestItems));
                            mSuggestListView.setOnItemClickListener(new OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    mLocationRecognizer.onSetAddress(suggestItems.get(0).toString());
                                    mLocationRecognizer.onLocationDefined(suggestItems.get(0));
                                    if (mAddressEdit.getText().toString().trim().equals(suggestItems.get(0).toString()))
                                        mLocationRecognizer.returnAddressToMap();
                                    mLocationRecognizer.onFinishGeocoding();
                                }
                            });
                        } else {
                            BaseAdapter adapter = getStandardAdapter(suggestItems);
                            // Auto-selection runs before the adapter is set, so a unique exact
                            // text match is reported even if the user never clicks.
                            checkForAutoSelectItem(suggestItems);
                            if (mSuggestListView.getAlpha() != 1f) {
                                AnimationUtils.getPartialFadeOutAnimation(mSuggestListView)
                                        .start();
                            }
                            mSuggestListView.setAdapter(adapter);
                            mSuggestListView.setOnItemClickListener(new OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    mListClicked = true;
                                    // The click handler keeps this result list, so each position
                                    // maps to the list that built the adapter. Clicking an item
                                    // whose text already equals the field sends it to the map; any
                                    // other item goes through selectItem.
                                    SuggestItem clickedSuggestItem = suggestItems.get(position);
                                    if (mAddressEdit.getText().toString().trim().equals(clickedSuggestItem.toString())) {
                                        mLocationRecognizer.onSetAddress(clickedSuggestItem.toString());
                                        mLocationRecognizer.onLocationDefined(clickedSuggestItem);
                                        mLocationRecognizer.returnAddressToMap();
                                    } else {
                                        selectItem(clickedSuggestItem);
                                    }
                                }
                            });
                            // After a click, a result made of exactly one house returns to the map
                            // right away, with no second click needed. One example is a house pick
                            // whose lookup yields only that house.
                            if (mListClicked) {

                                if (suggestItems.size() == 1) {
                                    switch (suggestItems.get(0).getType()) {
                                        case House:
                                            mLocationRecognizer.returnAddressToMap();
                                            break;
                                    }
                                }
                                mListClicked = false;
                            }
                        }
                    }
                });
    }

    /**
     * Swaps the type icon for the progress indicator. The requestLayout on the parent makes the
     * new bringToFront order take effect.
     */
    private void showProgress() {
        mLocationRecognizer.onGetHiddingIcon().setVisibility(View.INVISIBLE);
        mLocationRecognizer.onGetAddressProgress().setVisibility(View.VISIBLE);
        mLocationRecognizer.onGetAddressProgress().bringToFront();
        ((View) mLocationRecognizer.onGetAddressProgress().getParent()).requestLayout();
    }

    private void hideProgress() {
        mLocationRecognizer.onGetAddressProgress().setVisibility(View.INVISIBLE);
        mLocationRecognizer.onGetHiddingIcon().setVisibility(View.VISIBLE);
        mLocationRecognizer.onGetHiddingIcon().bringToFront();
        ((View) mLocationRecognizer.onGetHiddingIcon().getParent()).requestLayout();
    }

    /**
     * Counts the items whose text equals the field text, ignoring case. Exactly one match that is
     * not a Street becomes the defined location, and two equal matches select nothing. Streets are
     * left out because picking one leads on to choosing a house.
     */
    private void checkForAutoSelectItem(List<SuggestItem> objects) {
        int matchedItemCount = 0;
        SuggestItem matchedItem = null;
        for (SuggestItem testItem : objects) {
            if (testItem != null && testItem.toString().equalsIgnoreCase(mAddressEdit.getText().toString())) {
                ++matchedItemCount;
                matchedItem = testItem;
            }
        }
        if (matchedItemCount == 1 && !(matchedItem instanceof Street)) {
            mLocationRecognizer.onSetAddress(matchedItem.toString());
            mLocationRecognizer.onLocationDefined(matchedItem);
            mLocationRecognizer.onFinishGeocoding();
        }
    }

    /**
     * Address items become the last address and are handled by setSuggestItem. Any other item is
     * reported at once, and its text is pushed into the pipeline as a new query.
     */
    public void selectItem(SuggestItem item) {

        if (item instanceof AddressItem) {
            setLastAddress((AddressItem) item);
            setSuggestItem();
        } else {
            mLocationRecognizer.onSetAddress(item.toString());
            mLocationRecognizer.onLocationDefined(item);
            mLocationRecognizer.onFinishGeocoding();
            setIcon(item);
            mSelectFromListObservable.onNext(item.toString());
        }
    }

    public void setLastAddress(AddressItem addressItem) {
        mLastAddress = addressItem;
    }


    /**
     * A street writes "street, " into the field, moves the cursor to the end and starts loading
     * its houses. The watcher receives that same text first, so the filter in addressObservable
     * drops the resulting text change. A point or a house is reported as the defined location, and
     * its text is pushed as a query.
     */
    private void setSuggestItem() {
        if (mLocationRecognizer != null) mLocationRecognizer.onSetAddress(mLastAddress.toString());
        AddressType addressType = mLastAddress.getType();
        switch (addressType) {
            case Street: {
                String text = mLastAddress.toString() + ", ";
                if (mLocationRecognizer != null) mLocationRecognizer.onSetAddress(text);
                mAddressEdit.setText(text);
                mAddressEdit.setSelection(mAddressEdit.getText().length());
                mStreetHousesObservable.onNext((Street) mLastAddress);
            }
            break;
            case POI: {
                if (mLocationRecognizer != null) {
                    mLocationRecognizer.onLocationDefined(mLastAddress);
                    mLocationRecognizer.onFinishGeocoding();
                    mSelectFromListObservable.onNext(mLastAddress.toString());
                }
            }
            break;
            case House: {
                if (mLocationRecognizer != null) {
                    mLocationRecognizer.onLocationDefined(mLastAddress);
                    mLocationRecognizer.onFinishGeocoding();
                    mSelectFromListObservable.onNext(mLastAddress.toString());
                }
            }
            break;
        }
        setIcon(mLastAddress);

    }

    /**
     * A null item, an item without a type, or a street without a geo point gets the search icon;
     * houses, points and located streets get their own icons. A type not listed here leaves icon
     * at 0.
     */
    private void setIcon(SuggestItem suggestItem) {
        int icon = 0;
        if (suggestItem == null)
            icon = R.drawable.ic_search;
        else {
            AddressType addressType = suggestItem.getType();
            if (addressType == null)
                icon = R.drawable.ic_search;
            else {
                switch (addressType) {
                    case House: {
                        icon = R.drawable.ic_house2;
                    }
                    break;
                    case Street: {
                        if (GeoUtils.isEmpty(suggestItem.getGeoPoint())) {
                            icon = R.drawable.ic_search;
                        } else
                            icon = R.drawable.ic_street;
                    }
                    break;
                    case POI: {
                        icon = R.drawable.ic_poi;
                    }
                    break;
                }
            }
        }
        mLocationRecognizer.onGetHiddingIcon().setImageResource(icon);
    }

    /**
     * Clears mLastHouses first, so while a download is pending geoCodeLocalOrZenreNix sees no
     * cached houses. Local sources read the houses synchronously and cache them. ZenreNix sources
     * fetch them through ApiWrapper and cache them in the callback. Any other source gets an empty
     * list.
     */
    protected Observable<List<SuggestItem>> suggestHouses(Street street) throws IOException {
        List<SuggestItem> objects;
        mLastHouses = null;
        objects = new ArrayList<SuggestItem>();
        Observable<List<SuggestItem>> observable;
        GeoCoding.Source geoCodingSource = Customization.GeoCoding.getSource();
        switch (geoCodingSource) {
            case Local:
            case LocalThanYandex:
            case LocalAndYandex: {
                objects = SuggestItemBuilder.toSuggestItemList(LocalDb.instance(mContext).getHouses(street));
                storeHouses(objects);
                observable = Observable.just(objects);
            }
            break;
            case ZenreNix:
            case ZenreNixThanYandex:
            case ZenreNixAndYandex: {
                observable = geoCodeHousesWithZenreNix(street);
            }
            break;
            default: {
                observable = Observable.just(objects);
            }
            break;
        }


        return observable;
    }

    private void storeHouses(List<SuggestItem> objects) {
        mLastHouses = objects;

    }

    /**
     * Only a non-null result is cached. A null result emits an empty list and leaves mLastHouses
     * null, so the next query tries the download again.
     */
    private Observable<List<SuggestItem>> geoCodeHousesWithZenreNix(Street street) {
        final PublishSubject<List<SuggestItem>> subject = PublishSubject.create();
        ApiWrapper.getHousesFromTM(mContext, street, new SuggestItemListener<DbAndTMAddresses.AddressItem>() {
            @Override
            public void onResult(List<AddressItem> geoInfoList) {
                if (geoInfoList != null) {
                    List<SuggestItem> convertedObjects = SuggestItemBuilder.toSuggestItemList(geoInfoList);
                    storeHouses(convertedObjects);
                    subject.onNext(convertedObjects);
                } else {
                    List<SuggestItem> result
                            = new ArrayList<SuggestItem>();
                    subject.onNext(result);
                }


            }
        });
        return subject;
    }

    /**
     * Marks the field with the unknown-address message in the secondary text color. The next text
     * change that gets past the same-address filter clears it in addressObservable.
     */
    private void showEmptyListError() {
        mAddressEdit.setErrorColor(mContext.getResources().getColor(R.color.secondary_text));
        mAddressEdit.setError(mContext.getString(R.string.unknownAddressErrorMessage));
    }

    /**
     * needYandex starts as true. For the "Than" sources, that makes Yandex run whenever no exact
     * match exists. ZenreNix and Local never add Yandex here.
     */
    private boolean needAdditionalYandexGeoCodingForHouse(boolean hasExactAddressMatch) {
        // The And sources and Yandex behave the same way here: Yandex runs unless a cached house
        // equals the field text exactly.
        boolean needYandex = true;
        switch (Customization.GeoCoding.getSource()) {
            case Yandex:
                needYandex = true;
                if (hasExactAddressMatch)
                    needYandex = false;
                break;
            case LocalAndYandex:
                needYandex = true;
                if (hasExactAddressMatch)
                    needYandex = false;
                break;
            case Local:
            // Any source not listed here gets no Yandex lookup, the same as Local.
            default:
                needYandex = false;
                break;
            case LocalThanYandex:
                if (hasExactAddressMatch)
                    needYandex = false;
                break;
            case ZenreNixAndYandex:
                needYandex = true;
                if (hasExactAddressMatch)
                    needYandex = false;
                break;
            case ZenreNixThanYandex:

                if (hasExactAddressMatch)
                    needYandex = false;
                break;
        }
        return needYandex;
    }
}
