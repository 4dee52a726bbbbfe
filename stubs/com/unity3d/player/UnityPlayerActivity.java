// Stand-in for the Unity engine's activity.
package com.unity3d.player;

import android.app.Activity;

/**
 * Runs no engine, unlike Unity's activity.
 */
public class UnityPlayerActivity extends Activity {
	{
		UnityPlayer.currentActivity = this;
	}
}
