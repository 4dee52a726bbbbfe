/*
 * Holds what the helper's inventory query found, keyed by SKU: the verified purchases and those
 * SKUs' details. IabHelper fills the maps directly, and an unknown SKU gives null.
 */
package de.pridaza.inappbilling.util;

import java.util.HashMap;

public class Inventory {
	final HashMap<String, Purchase> mPurchaseMap = new HashMap<>();
	final HashMap<String, SkuDetails> mSkuMap = new HashMap<>();

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}
}
