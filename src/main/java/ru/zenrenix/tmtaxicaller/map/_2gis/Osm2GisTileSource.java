package ru.zenrenix.tmtaxicaller.map._2gis;

import org.osmdroid.ResourceProxy;

import ru.zenrenix.tmtaxicaller.map.osm.CustomTileSource;

/**
 * 2GIS online tiles: URL templates that take x, y and zoom, as CustomTileSource's do.
 */
public class Osm2GisTileSource extends CustomTileSource {

    /**
     * Same parameters; the URL is built by CustomTileSource.getTileURLString.
     */
    public Osm2GisTileSource(String name, ResourceProxy.string resourceId, int minZoom, int maxZoom,
            int tileSize, String ext, String... baseUrls) {
        super(name, resourceId, minZoom, maxZoom, tileSize, ext, baseUrls);
    }

}
