/*
 * Plays the game's side under Robolectric. It starts a Unity activity whose billing bind reaches a
 * given store object, creates the plugin, and calls each plugin entry point for each SKU. It then
 * gathers the answers, the next activity started from the host, the messages sent to Unity and the
 * dialogs shown into one string, which run prints.
 */
package de.pridaza.inappbilling;

import static de.pridaza.inappbilling.InAppBillingPlugin.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.UnpaidStore;
import com.unity3d.player.UnityPlayer;

import de.pridaza.inappbilling.activity.IABPluginActivity;

import java.util.List;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

/** The game's part: mvn -q test -Dtest=UnityHostExample -Dskus=coins,gems */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	public static <T extends Activity> T start(Class<T> type, UnpaidStore store, String publicKey) {
		T activity = Robolectric.buildActivity(type).setup().get();
		// Registered before createInAppBilling binds, so the bind hands over the store object
		// itself, which IabHelper casts straight to the billing interface.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), null, store);
		// Cleared so that the list holds only the messages from this start.
		UnityPlayer.messages.clear();
		createInAppBilling(activity, "Game", publicKey, true);
		// Runs the tasks posted to the main thread during setup before the activity is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	public static String play(UnpaidStore store, String publicKey, String skus) {
		Activity activity = start(IABPluginActivity.class, store, publicKey);
		String out = "";
		for (String sku : skus.split(",")) {
			purchaseInApp(sku, "payload");
			out += sku + ": " + List.of(hasPurchased(sku), getProductDetails(sku), getProductPrice(sku),
					getProductTitle(sku), getProductDescription(sku), getProductType(sku), consumePurchase(sku)) + "\n";
		}
		startPlayStore();
		showMessageBox("Hello");
		shadowOf(Looper.getMainLooper()).idle();
		out += shadowOf(activity).getNextStartedActivity().getDataString() + "\n" + UnityPlayer.messages + "\n";
		for (Dialog alert : ShadowDialog.getShownDialogs()) {
			out += shadowOf((AlertDialog) alert).getMessage() + "\n";
		}
		return out;
	}

	@Test
	public void run() {
		// The skus property must be set, since play splits it on commas.
		System.out.print(play(new UnpaidStore(), "a public key", System.getProperty("skus")));
	}
}
