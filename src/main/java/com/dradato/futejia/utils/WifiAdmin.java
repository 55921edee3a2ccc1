/*
 * Joins a Wi-Fi network: CreateWifiInfo builds the configuration, and addNetwork registers it and
 * switches to it.
 */
package com.dradato.futejia.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Wi-Fi管理: 生成配置并加入网络
 */
public class WifiAdmin {
	private WifiManager mWifiManager;

	public WifiAdmin(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	// 加入一个网络并连接
	public void addNetwork(WifiConfiguration wcg) {
		int wcgID = mWifiManager.addNetwork(wcg);
		// Passing true disables the other saved networks, so the system connects to this one.
		mWifiManager.enableNetwork(wcgID, true);
	}

	/**
	 * Type 3 WPA, the one type that FreeWifiActivity passes
	 */
	public WifiConfiguration CreateWifiInfo(String SSID, String Password, int Type) {
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration expects a text SSID wrapped in double quotes; the WPA key below is
		// quoted the same way.
		config.SSID = "\"" + SSID + "\"";
		// Any other Type leaves key management unset.
		if (Type == 3) {
			config.preSharedKey = "\"" + Password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		}
		return config;
	}
}
