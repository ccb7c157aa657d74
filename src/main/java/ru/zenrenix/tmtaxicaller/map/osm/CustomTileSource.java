package ru.zenrenix.tmtaxicaller.map.osm;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * Online tiles whose URL templates take x, y and zoom, in that order, for their three %s.
 */
public class CustomTileSource extends OnlineTileSourceBase {

	public CustomTileSource(String name, ResourceProxy.string resourceId, int minZoom, int maxZoom,
			int tileSize, String ext, String... baseUrls) {
		super(name, resourceId, minZoom, maxZoom, tileSize, ext, baseUrls);
	}

	@Override
	public String getTileURLString(MapTile tile) {
		// A "%s/%s/%s" template with x=3, y=5 and zoom 4 gives "3/5/4". The extension is not
		// appended here.
		return String.format(getBaseUrl(), tile.getX(), tile.getY(), tile.getZoomLevel());
	}

}
