/*
 * Stand-in for ShareSDK (cn.sharesdk), a closed sharing service: starting and stopping it does
 * nothing here.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}
}
