/*
 * Stand-in for Tencent XG push (com.tencent.android.tpush), a closed push service: the token
 * that registerPush made, or null before it.
 */
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {
	public static synchronized String getToken(Context context) {
		return XGPushManager.token;
	}
}
