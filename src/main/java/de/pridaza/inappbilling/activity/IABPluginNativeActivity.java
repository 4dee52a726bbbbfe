/*
 * Gives Unity's native activity the same plugin-first routing. A result reaches the native handler
 * only when no plugin is set yet or the plugin returns false for it.
 */
package de.pridaza.inappbilling.activity;

import android.content.Intent;

import com.unity3d.player.UnityPlayerNativeActivity;

import de.pridaza.inappbilling.InAppBillingPlugin;

public class IABPluginNativeActivity extends UnityPlayerNativeActivity {
	private InAppBillingPlugin mBillingPlugin;

	public void setBillingPlugin(InAppBillingPlugin plugin) {
		mBillingPlugin = plugin;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mBillingPlugin == null || !mBillingPlugin.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
