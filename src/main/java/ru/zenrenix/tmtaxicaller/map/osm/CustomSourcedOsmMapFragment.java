/*
 * Applies a configured custom tile URL as the map's tile source only when the customization
 * reports the Custom map type and the URL is non-empty. In that case the map view, a new tile
 * provider and a new tiles overlay are all tied to the one custom source.
 */
package ru.zenrenix.tmtaxicaller.map.osm;

import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.views.overlay.TilesOverlay;

import ru.zenrenix.tmtaxicaller.wrap.Customization;

public class CustomSourcedOsmMapFragment extends OsmMapFragment {

	public CustomSourcedOsmMapFragment() {
	}

	public CustomSourcedOsmMapFragment(boolean useOrderInfoMap) {
		super(useOrderInfoMap);
	}
	
	@Override
	protected void setTileSource() {

		String customMapSource = Customization.getCustomMapSource();

		// When either check fails, the method returns before touching the map view, so its tiles
		// stay as they were.
		if( Customization.getMapType() != Customization.MapType.Custom || !(customMapSource.length() > 0) ) {
			return;
		}
		
		// This is the same density-scaled tile edge as the other map fragments: 320 dpi gives 512
		// px.
		ITileSource customTileSource = new CustomTileSource("Custom", null, 0, 18,
				(mMetrics.densityDpi * 768) / 480, ".png",
				customMapSource);
        mMapView.setTileSource(customTileSource);

        MapTileProviderBasic customTileProvider = new MapTileProviderBasic(getActivity());
        customTileProvider.setTileSource(customTileSource);
        TilesOverlay customTilesOverlay = new TilesOverlay(customTileProvider, getActivity());
        mMapView.getOverlayManager().setTilesOverlay(customTilesOverlay);
	}

}
