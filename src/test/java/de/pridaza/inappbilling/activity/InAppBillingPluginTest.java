/*
 * Checks the plugin end to end against PaidStore, a store that owns a signed coins purchase, by
 * reading what the plugin sends to Unity. signCoins runs first and makes a fresh key pair, so key
 * and signature hold for one run only. One test drives every game-facing call through play, and
 * the other feeds purchase results into both host activities.
 */
package de.pridaza.inappbilling.activity;

import static de.pridaza.inappbilling.UnityHostExample.*;
import static org.junit.Assert.*;

import android.app.*;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.UnpaidStore;
import com.unity3d.player.UnityPlayer;

import de.pridaza.inappbilling.InAppBillingPlugin;

import java.security.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingPluginTest {
	/**
	 * These exact bytes are what signCoins signs, and t is the only token PaidStore consumes.
	 */
	static final String COINS = "{\"productId\":\"coins\",\"developerPayload\":\"p\",\"purchaseToken\":\"t\"}";
	static final String DETAILS = "{\"productId\":\"coins\",\"price\":\"1\",\"title\":\"C\",\"description\":\"D\",\"type\":\"inapp\"}";
	static String key, signature;

	/**
	 * purchases is the getPurchases response code: 0 by default, and any other value fails the
	 * inventory query.
	 */
	static class PaidStore extends UnpaidStore {
		int purchases;

		public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
			Bundle bundle = super.getPurchases(apiVersion, packageName, type, token);
			bundle.putInt("RESPONSE_CODE", purchases);
			bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(COINS);
			bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add(signature);
			return bundle;
		}

		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
			Bundle bundle = super.getSkuDetails(apiVersion, packageName, type, skus);
			bundle.getStringArrayList("DETAILS_LIST").add(DETAILS);
			return bundle;
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
			// The bundle has no RESPONSE_CODE, so getInt reads 0 and launchPurchaseFlow goes on to
			// start the intent.
			Bundle bundle = new Bundle();
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
					new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		}

		public int consumePurchase(int apiVersion, String packageName, String token) {
			return token.equals("t") ? 0 : 8;
		}
	}

	@BeforeClass
	public static void signCoins() throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		key = Base64.encodeToString(keys.getPublic().getEncoded(), 0);
		Signature sign = Signature.getInstance("SHA1withRSA");
		sign.initSign(keys.getPrivate());
		sign.update(COINS.getBytes());
		signature = Base64.encodeToString(sign.sign(), 0);
	}

	/**
	 * The intent has no RESPONSE_CODE either, so handleActivityResult reads 0 and the outcome
	 * rests on the signature.
	 */
	static Intent result(String signature) {
		return new Intent().putExtra("INAPP_PURCHASE_DATA", COINS).putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	@Test
	public void gameCallsAnswerFromTheInventory() {
		PaidStore store = new PaidStore();
		// coins is owned and verified, so all its answers are filled and consume passes with token
		// t. gems gets false and empty strings.
		assertEquals("coins: [true, " + DETAILS + ", 1, C, D, inapp, true]\ngems: [false, , , , , , false]\n"
				+ "market://details?id=de.pridaza.castlerush\n"
				+ "[Game.OnInitInventory(,true,), Game.OnConsumeFinished(coins,true,)]\nHello\n",
				play(store, key, "coins,gems"));
		// A non-zero purchases code makes the inventory query fail, which shows as false in
		// OnInitInventory.
		store.purchases = 6;
		start(IABPluginActivity.class, store, key);
		assertEquals("[Game.OnInitInventory(,false,)]", UnityPlayer.messages.toString());
	}

	@Test
	public void buyThroughEitherActivity() {
		IABPluginActivity activity = start(IABPluginActivity.class, new PaidStore(), key);
		InAppBillingPlugin.purchaseInApp("coins", "p");
		// The expected list holds no message for the cancel. The single false message comes from
		// the next, wrongly signed result, whose purchase still parses as coins.
		activity.onActivityResult(10001, Activity.RESULT_CANCELED, null);
		activity.onActivityResult(10001, Activity.RESULT_OK, result("AAAA"));
		activity.onActivityResult(10001, Activity.RESULT_OK, result(signature));
		assertEquals("[Game.OnInitInventory(,true,), Game.OnPurchaseFinished(coins,false,), "
				+ "Game.OnPurchaseFinished(coins,true,p)]", UnityPlayer.messages.toString());
		IABPluginNativeActivity nativeActivity = start(IABPluginNativeActivity.class, new PaidStore(), key);
		InAppBillingPlugin.purchaseInApp("coins", "p");
		// Request code 1 is not the awaited one, so the plugin declines it and the result goes to
		// the activity's own handler without the intent being read.
		nativeActivity.onActivityResult(1, Activity.RESULT_OK, null);
		nativeActivity.onActivityResult(10001, Activity.RESULT_OK, result(signature));
		// The index is 1 because start cleared the list and index 0 is OnInitInventory.
		assertEquals("Game.OnPurchaseFinished(coins,true,p)", UnityPlayer.messages.get(1));
	}
}
