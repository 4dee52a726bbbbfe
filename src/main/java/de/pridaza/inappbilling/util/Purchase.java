/*
 * Parses one purchase's JSON once and throws JSONException on malformed text. Missing fields read
 * as empty strings, and mToken is the token consumeAsync sends.
 */
package de.pridaza.inappbilling.util;

import org.json.*;

public class Purchase {
	private final JSONObject mJson;
	final String mToken;

	public Purchase(String json) throws JSONException {
		mJson = new JSONObject(json);
		mToken = mJson.optString("purchaseToken");
	}

	public String getSku() {
		return mJson.optString("productId");
	}

	public String getDeveloperPayload() {
		return mJson.optString("developerPayload");
	}
}
