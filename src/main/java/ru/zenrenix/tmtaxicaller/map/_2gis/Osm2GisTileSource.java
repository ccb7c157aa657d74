package ru.zenrenix.tmtaxicaller.map._2gis;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * Online tiles whose URL templates take x, y and zoom, in that order, for their three %s.
 */
public class Osm2GisTileSource extends OnlineTileSourceBase {

    public Osm2GisTileSource(String name, ResourceProxy.string resourceId, int minZoom, int maxZoom,
            int tileSize, String ext, String... baseUrls) {
        super(name, resourceId, minZoom, maxZoom, tileSize, ext, baseUrls);
    }

    @Override
    public String getTileURLString(MapTile tile) {
        return String.format(getBaseUrl(), tile.getX(), tile.getY(), tile.getZoomLevel());
    }

}
