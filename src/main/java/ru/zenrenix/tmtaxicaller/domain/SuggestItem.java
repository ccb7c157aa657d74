/*
 * Common interface for address suggestions of two kinds, geo info and stored address items, with
 * the JSON field names used when they are serialized.
 */
package ru.zenrenix.tmtaxicaller.domain;

import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;

public interface SuggestItem {

	static String SUGGEST_ITEM_TYPE_FIELD = "suggest_item_type";
	static String CITY_FIELD = "city";
	static String STREET_FIELD = "street";
	static String HOUSE_FIELD = "house";
	static String GEO_POINT_FIELD = "geo_point";
	static String POI_FIELD = "poi";

	DbAndTMAddresses.AddressType getType();

	String getCity();
	GeoUtils.CommonGeoPoint getGeoPoint();
	void setGeoPoint(GeoUtils.CommonGeoPoint point);
	JSONObject toJSON();

	static enum SuggestItemType {
		GEO_INFO_TYPE,
		ADDRESS_ITEM_TYPE;

		/**
		 * Maps a stored ordinal back to a type: 0 gives GEO_INFO_TYPE, 1 gives ADDRESS_ITEM_TYPE,
		 * and 2 or more gives null.
		 */
		public static SuggestItemType fromInt(int type) {
			if (type < SuggestItemType.values().length)
				return SuggestItemType.values()[type];
			else
				return null;
		}
	}

}
