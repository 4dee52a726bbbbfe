// Stand-in for the Unity engine: it keeps each message sent to the game.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;

public class UnityPlayer {
	public static Activity currentActivity;
	public static final ArrayList<String> messages = new ArrayList<>();

	/**
	 * Only records the message, whereas Unity delivers it.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		messages.add(gameObject + "." + method + "(" + message + ")");
	}
}
