/*
 * Replaces the inherited tile setup with a tile source that spreads requests over four mirror
 * hosts and sizes tiles by screen density. The map view gets that source first, and then a tile
 * provider and tiles overlay built here, on the same source, replace the map's tiles overlay.
 */
package ru.zenrenix.tmtaxicaller.map._2gis;

import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.views.overlay.TilesOverlay;

import ru.zenrenix.tmtaxicaller.map.osm.OsmMapFragment;

public class Osm2GisMapFragment extends OsmMapFragment {

    public Osm2GisMapFragment(boolean userOrderInfoMap) {
        super(userOrderInfoMap);
    }

    public Osm2GisMapFragment() {
    }

    @Override
    protected void setTileSource() {
        // Tile size is densityDpi*768/480 in integer math, so 480 dpi gives 768 px and 240 dpi
        // gives 384 px; zoom runs from 0 to 18.
        ITileSource tileSource2Gis = new Osm2GisTileSource("2GisMap", null, 0, 18,
                (mMetrics.densityDpi * 768) / 480, ".png",
                "http://tile1.maps.2gis.com/tiles?x=%s&y=%s&z=%s&v=1.1",
                "http://tile2.maps.2gis.com/tiles?x=%s&y=%s&z=%s&v=1.1",
                "http://tile3.maps.2gis.com/tiles?x=%s&y=%s&z=%s&v=1.1",
                "http://tile4.maps.2gis.com/tiles?x=%s&y=%s&z=%s&v=1.1");
        mMapView.setTileSource(tileSource2Gis);

        MapTileProviderBasic tileProvider2Gis = new MapTileProviderBasic(getActivity());
        tileProvider2Gis.setTileSource(tileSource2Gis);
        TilesOverlay tilesOverlay2Gis = new TilesOverlay(tileProvider2Gis, getActivity());
        mMapView.getOverlayManager().setTilesOverlay(tilesOverlay2Gis);
    }

}
