/*
 * Stand-in for Tencent XG push's service (com.tencent.android.tpush), a closed push service: it
 * does nothing.
 */
package com.tencent.android.tpush.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class XGPushService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		// Does nothing, unlike XG's service, which keeps the push connection.
		return null;
	}
}
