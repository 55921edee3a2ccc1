/*
 * Stand-in for Tencent XG push (com.tencent.android.tpush), a closed push service: registering
 * makes this device's token once and keeps it.
 */
package com.tencent.android.tpush;

import android.content.Context;

import java.util.UUID;

public class XGPushManager {
	static String token;

	public static synchronized void registerPush(Context context) {
		if (token == null) {
			// Made locally at random, unlike XG, which gets its token from its servers.
			token = UUID.randomUUID().toString().replace("-", "");
		}
	}
}
