/*
 * Bridges a Unity game to Google Play in-app billing through one shared instance.
 * createInAppBilling stores the activity and Unity callback object name, builds an IabHelper and
 * starts setup; on success it queries the inventory, caches it, hands the plugin to the hosting
 * activity and reports OnInitInventory. The static product and purchase queries read that cached
 * inventory, so they need it to have loaded first. Purchase and consume outcomes arrive through
 * helper listeners and go back to Unity as comma-joined strings via UnitySendMessage.
 */
package de.pridaza.inappbilling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import de.pridaza.inappbilling.activity.IABPluginActivity;
import de.pridaza.inappbilling.activity.IABPluginNativeActivity;
import de.pridaza.inappbilling.util.IabHelper;
import de.pridaza.inappbilling.util.IabResult;
import de.pridaza.inappbilling.util.Inventory;
import de.pridaza.inappbilling.util.Purchase;
import de.pridaza.inappbilling.util.SkuDetails;

public class InAppBillingPlugin {

	private String callbackHandlerName;
	private IabHelper mHelper;
	private Activity activity;
	private static final String TAG = "InAppPurchasePlugin";
	/**
	 * Request code that purchaseInApp passes to launchPurchaseFlow for the purchase screen.
	 */
	static final int RC_REQUEST = 10001; // arbitrary request code for
											// purchase
	private static InAppBillingPlugin instance = null;
	private Inventory inventory;

	/**
	 * Uses the shared instance's helper rather than this object's fields, and returns the helper's
	 * answer unchanged.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		InAppBillingPlugin plugin = InAppBillingPlugin.instance();
		return plugin.mHelper.handleActivityResult(requestCode, resultCode,
				data);
	}

	/**
	 * Created lazily on first call; every later call returns the same object, so all static entry
	 * points share its helper, activity and inventory.
	 */
	public static InAppBillingPlugin instance() {
		if (instance == null) {
			instance = new InAppBillingPlugin();
		}
		return instance;
	}

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			InAppBillingPlugin plugin = InAppBillingPlugin.instance();
			// On failure the cached inventory is left as it was and no activity is given the
			// plugin; Unity only receives OnInitInventory with false.
			if (result.isFailure()) {
				plugin.sendOnInitInventory(!result.isFailure());
			} else {
				plugin.inventory = inventory;
				// hand the plugin to the hosting activity so it can forward activity results
				if (UnityPlayer.currentActivity instanceof IABPluginNativeActivity) {
					IABPluginNativeActivity nativeActivity = (IABPluginNativeActivity) UnityPlayer.currentActivity;
					nativeActivity.setBillingPlugin(instance);
				} else if (UnityPlayer.currentActivity instanceof IABPluginActivity) {
					IABPluginActivity pluginActivity = (IABPluginActivity) UnityPlayer.currentActivity;
					pluginActivity.setBillingPlugin(instance);
				}
				// Sent last, so Unity hears of success only after the inventory is cached and the
				// activity has the plugin.
				plugin.sendOnInitInventory(!result.isFailure());
			}
		}
	};

	/**
	 * Must run before any other call. If setup fails, the inventory is never queried and no
	 * message reaches Unity.
	 */
	public static void createInAppBilling(Activity activity, String callbackHandlerName, String publicKey, boolean debug) {
		final InAppBillingPlugin plugin = instance();
		plugin.activity = activity;
		plugin.callbackHandlerName = callbackHandlerName;
		plugin.mHelper = new IabHelper(plugin.activity, publicKey);
		plugin.mHelper.enableDebugLogging(debug);
		plugin.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess()) {
					// IAB is set up, load the inventory
					plugin.mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			}
		});
	}

	public static boolean hasPurchased(String itemCode) {
		InAppBillingPlugin plugin = instance();
		// True only when the cached inventory holds a purchase for this item code.
		return plugin.inventory.getPurchase(itemCode) != null;
	}

	public static String getProductDetails(String itemCode) {
		InAppBillingPlugin plugin = instance();
		SkuDetails detail = plugin.inventory.getSkuDetails(itemCode);
		if (detail != null) {
			// Raw JSON of the product; this and the getters below return an empty string for a
			// code missing from the inventory.
			return detail.getJson();
		}
		return "";
	}

	public static String getProductPrice(String itemCode) {
		InAppBillingPlugin plugin = instance();
		SkuDetails detail = plugin.inventory.getSkuDetails(itemCode);
		if (detail != null) {
			return detail.getPrice();
		}
		return "";
	}

	public static String getProductTitle(String itemCode) {
		InAppBillingPlugin plugin = instance();
		SkuDetails detail = plugin.inventory.getSkuDetails(itemCode);
		if (detail != null) {
			return detail.getTitle();
		}
		return "";
	}

	public static String getProductDescription(String itemCode) {
		InAppBillingPlugin plugin = instance();
		SkuDetails detail = plugin.inventory.getSkuDetails(itemCode);
		if (detail != null) {
			return detail.getDescription();
		}
		return "";
	}

	public static String getProductType(String itemCode) {
		InAppBillingPlugin plugin = instance();
		SkuDetails detail = plugin.inventory.getSkuDetails(itemCode);
		if (detail != null) {
			return detail.getType();
		}
		return "";
	}

	/**
	 * Returns true as soon as the consume is queued on the UI thread, before it finishes; the real
	 * outcome comes later as OnConsumeFinished. Returns false when no purchase for the code is
	 * cached.
	 */
	public static boolean consumePurchase(String itemCode) {
		final InAppBillingPlugin plugin = instance();
		final Purchase purchase = plugin.inventory.getPurchase(itemCode);
		boolean canConsume = false;
		if (purchase != null) {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					plugin.mHelper.consumeAsync(purchase,
							plugin.mConsumeFinishedListener);
				}
			});
			canConsume = true;
		}
		return canConsume;
	}

	public static void purchaseInApp(String itemCode, String function) {
		InAppBillingPlugin plugin = instance();
		plugin.mHelper.launchPurchaseFlow(plugin.activity, itemCode, RC_REQUEST, 
				plugin.mPurchaseFinishedListener, function);
	}

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// Reports the consumed item's sku with the helper's success flag.
			InAppBillingPlugin.this.sendOnConsumeFinished(purchase.getSku(), result.isSuccess());
		}
	};

	public static void startPlayStore() {
		// Builds a store link for this app's own package name.
		Uri uri = Uri.parse("market://details?id="
				+ UnityPlayer.currentActivity.getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			UnityPlayer.currentActivity.startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, e.toString());
		}
	}
	
	/**
	 * Joins the three values with commas, e.g. sku "gold", success true, payload "abc" gives
	 * "gold,true,abc"; inventory init with success sends ",true,".
	 */
	private void sendOnFinishedMessage(String message, String purchase, boolean success, String developerPayload) {
    	Log.d(TAG, "sendOnFinishedMessage " + message + ", purchase: " + purchase);
    	UnityPlayer.UnitySendMessage(callbackHandlerName, message, purchase + "," + Boolean.toString(success) + "," + developerPayload);
    }
	
    private void sendOnPurchaseFinished(String purchase, boolean success, String developerPayload) {
    	sendOnFinishedMessage("OnPurchaseFinished", purchase, success, developerPayload);
    }
    
    private void sendOnConsumeFinished(String purchase, boolean success) {
    	sendOnFinishedMessage("OnConsumeFinished", purchase, success, "");
    }
    
    private void sendOnInitInventory(boolean success) {
    	sendOnFinishedMessage("OnInitInventory", "", success, "");
    }
    
    /**
     * Used by the purchase listener to show an "Error: " prefixed dialog.
     */
    static void complain(String message) {
        alert("Error: " + message);
    }
    
    public static void showMessageBox(final String message) {
        // The dialog has to be shown on the UI thread
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                alert(message);
            }
        });
    }
    /**
     * Builds the dialog on the plugin's stored activity, so createInAppBilling must have run;
     * callers off the UI thread go through showMessageBox.
     */
    static void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(instance().activity);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }
    	
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			InAppBillingPlugin plugin = InAppBillingPlugin.instance();
			if (result.isFailure()) {
				// Failures with response code -1005 or 7 end here, with no dialog and no message
				// to Unity.
				if( result.getResponse() == -1005 || result.getResponse() == 7){
					return;
				}
				else{
					complain("Error purchasing: " + result.getMessage());
					// The purchase can be null on failure, so the sku falls back to an empty
					// string.
					plugin.sendOnPurchaseFinished(purchase != null ? purchase.getSku() : "", false, "");
	            	return;
				}
				
			}
			else{
				// On success the purchase's developer payload is passed along as the third field.
				plugin.sendOnPurchaseFinished (purchase.getSku(), true, purchase.getDeveloperPayload ());
			}
		}
	};
}
