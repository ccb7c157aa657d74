package ru.zenrenix.tmtaxicaller.map.yandex;

import org.osmdroid.ResourceProxy;

import ru.zenrenix.tmtaxicaller.map.osm.CustomTileSource;

/**
 * Yandex online tiles: URL templates that take x, y and zoom, as CustomTileSource's do.
 */
public class OsmYandexTileSource extends CustomTileSource {

	/**
	 * Adds nothing to CustomTileSource; the base URLs are passed on as given and in the same
	 * order.
	 */
	public OsmYandexTileSource(String name, ResourceProxy.string resourceId, int minZoom, int maxZoom,
			int tileSize, String ext, String... baseUrls) {
		super(name, resourceId, minZoom, maxZoom, tileSize, ext, baseUrls);
	}

}
