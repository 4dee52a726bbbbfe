/*
 * Parses the product details once and keeps the original text for getJson. Each getter reads one
 * field and gives an empty string when the field is absent. getSku stays package-private because
 * IabHelper keys its map by it.
 */
package de.pridaza.inappbilling.util;

import org.json.*;

public class SkuDetails {
	private final String mJson;
	private final JSONObject mObject;

	public SkuDetails(String json) throws JSONException {
		mJson = json;
		mObject = new JSONObject(json);
	}

	String getSku() {
		return mObject.optString("productId");
	}

	public String getJson() {
		return mJson;
	}

	public String getPrice() {
		return mObject.optString("price");
	}

	public String getTitle() {
		return mObject.optString("title");
	}

	public String getDescription() {
		return mObject.optString("description");
	}

	public String getType() {
		return mObject.optString("type");
	}
}
