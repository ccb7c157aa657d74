/*
 * Rebuilds suggestions from JSON by reading the stored type and passing the object to the matching
 * parser, and widens typed lists to List<SuggestItem>.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;

public class SuggestItemBuilder {

	public static SuggestItem getSuggestItemFromJSON(Context context, JSONObject json) {
		try {
			SuggestItem.SuggestItemType type = SuggestItem.SuggestItemType.fromInt(json.getInt(SuggestItem.SUGGEST_ITEM_TYPE_FIELD));
			switch (type) {
				case GEO_INFO_TYPE:
					return ApiWrapper.GeoInfo.getGeoInfoFromJSON(context, json);

				case ADDRESS_ITEM_TYPE:
					return DbAndTMAddresses.AddressItem.getAddressItemFromJSON(json);

				default:
					break;
			}
		} catch (JSONException e) {
			// A missing or malformed type field is logged, and the method falls through to return
			// null.
			e.printStackTrace();
		}

		return null;
	}

	public static <T extends SuggestItem> List<SuggestItem> toSuggestItemList(List<T> addressItems) {
		// Copying is needed because in Java a List<T> is not a List<SuggestItem>, even when T
		// implements SuggestItem.
		List<SuggestItem> returnList = new ArrayList<SuggestItem>();
		for(SuggestItem addressItem : addressItems) {
			returnList.add(addressItem);
		}
		return returnList;
	}
}
