package ru.zenrenix.tmtaxicaller.map.osm;

import android.app.Fragment;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.FromAddress;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.utils.ResourceUtils;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;

/**
 * Map of an order with the default OSM tiles; subclasses change the tiles in setTileSource().
 * A marker stands at the order's From address, and the map is centred on it, or on the selected
 * city while the address has no location.
 */
public class OsmMapFragment extends Fragment {

	private static final int ZOOM = 15;

	protected MapView mMapView;
	protected DisplayMetrics mMetrics;

	private OsmOverlay mOverlay;
	private Order mOrder;

	public OsmMapFragment() {
	}

	/**
	 * The subclasses' order-info constructors come here; no screen shows an order-info map, so the
	 * flag changes nothing.
	 */
	public OsmMapFragment(boolean useOrderInfoMap) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mMetrics = getResources().getDisplayMetrics();

		ResourceProxy resourceProxy = new DefaultResourceProxyImpl(getActivity());
		// 256 is the tile size in pixels.
		mMapView = new MapView(getActivity(), 256, resourceProxy);
		// The tile source is set before the overlay and zoom.
		setTileSource();

		// The overlay starts empty; showOrder fills it.
		mOverlay = new OsmOverlay(new ArrayList<OverlayItem>(), ResourceUtils.getDrawable(getActivity(), R.drawable.ic_marker),
				resourceProxy, null);
		mMapView.getOverlays().add(mOverlay);
		// The zoom is set once here; showOrder only moves the centre.
		mMapView.getController().setZoom(ZOOM);
		// This shows an order handed in before the view existed.
		showOrder();

		return mMapView;
	}

	protected void setTileSource() {
		mMapView.setTileSource(TileSourceFactory.MAPNIK);
	}

	/**
	 * The host hands its order here, and again whenever the From address changes; the marker
	 * follows at once when the map exists, else when it is made.
	 */
	public void setOrder(Order order) {
		mOrder = order;
		// Before onCreateView the map is null, so the order is only stored.
		if (mMapView != null) {
			showOrder();
		}
	}

	private void showOrder() {
		// Cleared first, so at most one marker shows.
		mOverlay.removeAllItems();
		// An order must have a From address.
		if (mOrder != null && mOrder.getFromAddress().isLocationDefined()) {
			FromAddress fromAddress = mOrder.getFromAddress();
			GeoPoint point = new GeoPoint(fromAddress.getLatitude(), fromAddress.getLongitude());
			mOverlay.addItem(new OverlayItem(fromAddress.getSource(), null, point));
			mMapView.getController().setCenter(point);
		} else {
			// With no location there is no marker, and the zoom is kept.
			centerOnSelectedCity();
		}
		mMapView.invalidate();
	}

	private void centerOnSelectedCity() {
		String selectedCity = ServiceListProvider.instance().getSelectedCity();
		// The last city with the selected name wins. With no match the centre stays where it was.
		for (ServiceListProvider.CityInfo city : ServiceListProvider.instance().getCities()) {
			if (city.getName().equals(selectedCity)) {
				mMapView.getController().setCenter(new GeoPoint(city.getLatitude(), city.getLongitude()));
			}
		}
	}

}
