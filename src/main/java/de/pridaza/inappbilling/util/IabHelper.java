/*
 * Binds to the store app's billing service and runs queries, purchases and consumption through it,
 * always with API version 3 and type inapp. startSetup must report back before any other call,
 * since each call uses the service it stores. The async calls post their work, service calls
 * included, to the main thread. launchPurchaseFlow opens the store's screen and remembers the
 * request code and listener, and handleActivityResult, fed by the host activity, answers that
 * listener. Purchase data counts only if verify accepts its signature, and the negative response
 * codes come from this class itself.
 */
package de.pridaza.inappbilling.util;

import android.app.*;
import android.content.*;
import android.os.*;
import android.util.*;

import com.android.vending.billing.IInAppBillingService;

import java.security.*;
import java.security.spec.*;
import java.util.ArrayList;

/** The store's billing service; *Async calls answer later, on the main thread. */
public class IabHelper {
	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inventory); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase purchase); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

	private final Context mContext;
	private final String mPublicKey;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebug;
	/**
	 * Null before setup connects and again after a disconnect. A query or purchase started then
	 * ends in -1002 or -1004 through its catch.
	 */
	private IInAppBillingService mService;
	/**
	 * Holds the code of the last launched purchase. A new launch replaces it and the listener, so
	 * only one purchase is awaited at a time.
	 */
	private int mRequestCode = -1;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context context, String publicKey) {
		mContext = context;
		mPublicKey = publicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebug = enable;
	}

	/**
	 * The listener is called only from onServiceConnected, with the isBillingSupported code, so if
	 * the bind never connects the listener is never called.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		mContext.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND")
				.setPackage("com.android.vending"), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = (IInAppBillingService) service;
				listener.onIabSetupFinished(new IabResult(mService.isBillingSupported(3, mContext.getPackageName(), "inapp")));
			}

			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		}, Context.BIND_AUTO_CREATE);
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		mHandler.post(() -> {
			Inventory inventory = new Inventory();
			int response;
			try {
				// Any exception becomes -1002, and the listener still gets the inventory as far as
				// it was filled.
				response = queryInventory(inventory);
			} catch (Exception e) {
				response = -1002;
			}
			listener.onQueryInventoryFinished(new IabResult(response), inventory);
		});
	}

	/**
	 * Asks for owned purchases first, then for details of just those SKUs. For example, if only
	 * coins passes verification, details are asked for [coins]. A non-zero code from the first
	 * call is returned at once.
	 */
	private int queryInventory(Inventory inventory) throws Exception {
		Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
		if (owned.getInt("RESPONSE_CODE") != 0) {
			return owned.getInt("RESPONSE_CODE");
		}
		ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		for (int i = 0; i < data.size(); i++) {
			// Data and signatures are paired by index, and a purchase that fails the check is
			// dropped without an error.
			if (verify(data.get(i), signatures.get(i))) {
				Purchase purchase = new Purchase(data.get(i));
				inventory.mPurchaseMap.put(purchase.getSku(), purchase);
			}
		}
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(inventory.mPurchaseMap.keySet()));
		Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), "inapp", query);
		for (String json : details.getStringArrayList("DETAILS_LIST")) {
			SkuDetails sku = new SkuDetails(json);
			inventory.mSkuMap.put(sku.getSku(), sku);
		}
		return details.getInt("RESPONSE_CODE");
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		int response;
		try {
			Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", extraData);
			response = buy.getInt("RESPONSE_CODE");
			// A non-zero code or an exception skips the store's screen and answers the listener at
			// once with a null purchase.
			if (response == 0) {
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
				activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (Exception e) {
			response = -1004;
		}
		listener.onIabPurchaseFinished(new IabResult(response), null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode) {
			return false;
		}
		Purchase purchase = null;
		// A cancel gives -1005 without reading data. Otherwise a missing RESPONSE_CODE counts as
		// 0, so signed data alone goes on to verification.
		int response = resultCode == Activity.RESULT_CANCELED ? -1005 : data.getIntExtra("RESPONSE_CODE", 0);
		if (response == 0) {
			String json = data.getStringExtra("INAPP_PURCHASE_DATA");
			try {
				purchase = new Purchase(json);
				// The purchase is parsed before the check, so a -1003 result still carries it.
				response = verify(json, data.getStringExtra("INAPP_DATA_SIGNATURE")) ? 0 : -1003;
			} catch (Exception e) {
				response = -1002;
			}
		}
		if (mDebug) {
			Log.d("IabHelper", "Purchase: response " + response);
		}
		mPurchaseListener.onIabPurchaseFinished(new IabResult(response), purchase);
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		mHandler.post(() -> listener.onConsumeFinished(purchase,
				new IabResult(mService.consumePurchase(3, mContext.getPackageName(), purchase.mToken))));
	}

	private boolean verify(String data, String signature) {
		try {
			// Checks a SHA1withRSA signature over the data's bytes in the platform charset, using
			// the Base64 X.509 key. Bad Base64, a bad key or null input gives false rather than
			// throwing.
			Signature check = Signature.getInstance("SHA1withRSA");
			check.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mPublicKey, 0))));
			check.update(data.getBytes());
			return check.verify(Base64.decode(signature, 0));
		} catch (Exception e) {
			return false;
		}
	}
}
