/*
 * Sets the map to a four-host vector tile source whose URLs carry a scale value read from an
 * integer resource. It then installs a tile provider and a dedicated tiles overlay on that source,
 * sized to the same density-scaled tile edge. The map view receives the source first, and the
 * overlay built here then replaces the map's tiles overlay.
 */
package ru.zenrenix.tmtaxicaller.map.yandex;

import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.ITileSource;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.map.osm.OsmMapFragment;

public class OsmYandexMapFragment extends OsmMapFragment {

	public OsmYandexMapFragment(boolean userOrderInfoMap) {
		super(userOrderInfoMap);
	}

	public OsmYandexMapFragment() {
	}

	@Override
	protected void setTileSource() {
		
		// The scale resource is pasted into each URL template, which leaves x, y and z as %s slots
		// for the tile source to fill.
		Integer scaleSize = getResources().getInteger(R.integer.yandex_tile_scale);
		String scale = scaleSize.toString();		
		
		ITileSource tileSourceYandex = new OsmYandexTileSource("YandexMap", null, 0, 18,
				(mMetrics.densityDpi * 768) / 480, ".png",
				"http://vec04.maps.yandex.net/tiles?l=map&v=4.34.0&x=%s&y=%s&z=%s&scale=" + scale + "&lang=ru-RU",
				"http://vec03.maps.yandex.net/tiles?l=map&v=4.34.0&x=%s&y=%s&z=%s&scale=" + scale + "&lang=ru-RU",
				"http://vec02.maps.yandex.net/tiles?l=map&v=4.34.0&x=%s&y=%s&z=%s&scale=" + scale + "&lang=ru-RU",
				"http://vec01.maps.yandex.net/tiles?l=map&v=4.34.0&x=%s&y=%s&z=%s&scale=" + scale + "&lang=ru-RU");
        mMapView.setTileSource(tileSourceYandex);
        
        MapTileProviderBasic tileProviderYandex = new MapTileProviderBasic(getActivity());
        tileProviderYandex.setTileSource(tileSourceYandex);
        // Routes the provider's completion messages to the map view's own handler; the 2GIS and
        // custom fragments do not set this.
        tileProviderYandex.setTileRequestCompleteHandler(mMapView.getTileRequestCompleteHandler());
        OsmYandexTilesOverlay tilesOverlayYandex = new OsmYandexTilesOverlay(tileProviderYandex, getActivity());
        // The overlay gets the same edge the source was built with, for example 768 px at 480 dpi.
        tilesOverlayYandex.setTileSize((mMetrics.densityDpi * 768) / 480);
        mMapView.getOverlayManager().setTilesOverlay(tilesOverlayYandex);		

	}

}
