/*
 * Draws an osmdroid TilesOverlay's map tiles at a pixel size set from outside, not at the size
 * osmdroid passes in.
 */
package ru.zenrenix.tmtaxicaller.map.yandex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * Tiles overlay that draws its tiles at the size given by setTileSize().
 */
public class OsmYandexTilesOverlay extends TilesOverlay {

	private int mTileSize;

	public OsmYandexTilesOverlay(MapTileProviderBase provider, Context context) {
		super(provider, context);
	}

	public void setTileSize(int tileSize) {
		mTileSize = tileSize;
	}

	@Override
	public void drawTiles(Canvas c, Projection projection, int zoomLevel, int tileSizePx, Rect viewPort) {
		// The tileSizePx argument is ignored. mTileSize stays 0 until setTileSize is called, so
		// the size must be set before the first draw.
		super.drawTiles(c, projection, zoomLevel, mTileSize, viewPort);
	}

}
