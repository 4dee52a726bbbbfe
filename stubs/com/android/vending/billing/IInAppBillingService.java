// Stand-in for the store's billing service: IabHelper's calls, answered as for a user who paid for nothing.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Each method ignores its arguments and answers fixed values, whereas the real service answers
 * from the store.
 */
public interface IInAppBillingService {
	default int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0;
	}

	default Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
		return answer(0, "DETAILS_LIST");
	}

	default Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
		return answer(4);
	}

	default Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
		return answer(0, "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST");
	}

	default int consumePurchase(int apiVersion, String packageName, String token) {
		return 8;
	}

	private static Bundle answer(int response, String... lists) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", response);
		for (String list : lists) {
			bundle.putStringArrayList(list, new ArrayList<>());
		}
		return bundle;
	}
}
