/*
 * Follows the same steps as the regular vector map fragment but against the people-map layer
 * hosts. A scale value from an integer resource goes into four URL templates, and the map view, a
 * new tile provider and a dedicated overlay are all wired to that one source.
 */
package ru.zenrenix.tmtaxicaller.map.yandex;

import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.ITileSource;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.map.osm.OsmMapFragment;

public class OsmYandexPeopleMapFragment extends OsmMapFragment {

	public OsmYandexPeopleMapFragment(boolean userOrderInfoMap) {
		super(userOrderInfoMap);
	}

	public OsmYandexPeopleMapFragment() {
	}

	@Override
	protected void setTileSource() {
		
		// Integer.toString gives the plain decimal, so a resource value of 2 produces
		// "&scale=2&lang=..." in each URL.
		Integer scaleSize = getResources().getInteger(R.integer.yandex_tile_scale);
		String scale = scaleSize.toString();		
		
		ITileSource tileSourceYandex = new OsmYandexTileSource("YandexPeopleMap", null, 0, 18,
				(mMetrics.densityDpi * 768) / 480, ".png",
				"http://04.pvec.maps.yandex.net/tiles?l=pmap&x=%s&y=%s&z=%s&scale=" + scale + "&lang=ru-RU",
				"http://03.pvec.maps.yandex.net/tiles?l=pmap&x=%s&y=%s&z=%s&scale=" + scale + "&lang=ru-RU",
				"http://02.pvec.maps.yandex.net/tiles?l=pmap&x=%s&y=%s&z=%s&scale=" + scale + "&lang=ru-RU",
				"http://01.pvec.maps.yandex.net/tiles?l=pmap&x=%s&y=%s&z=%s&scale=" + scale + "&lang=ru-RU"
						);
        mMapView.setTileSource(tileSourceYandex);
        
        MapTileProviderBasic tileProviderYandex = new MapTileProviderBasic(getActivity());
        tileProviderYandex.setTileSource(tileSourceYandex);
        // Provider completion messages go to the map view's handler. The overlay is then given the
        // same tile edge the source uses, such as 512 px at 320 dpi, so the overlay and the source
        // agree.
        tileProviderYandex.setTileRequestCompleteHandler(mMapView.getTileRequestCompleteHandler());
        OsmYandexTilesOverlay tilesOverlayYandex = new OsmYandexTilesOverlay(tileProviderYandex, getActivity());
        tilesOverlayYandex.setTileSize((mMetrics.densityDpi * 768) / 480);
        mMapView.getOverlayManager().setTilesOverlay(tilesOverlayYandex);		

	}

}
