/*
 * Static helpers shared by the screens: typed reads and writes of one private preferences file,
 * toast and dialog prompts, and a connectivity check. It also validates mobile numbers and
 * converts between GCJ-02 and BD-09 coordinates. The setters use commit(), so each value is
 * written before they return.
 */
package com.dradato.futejia.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Toast;

/**
 * 工具类: 偏好设置, 提示, 网络状态, 手机号校验, 百度坐标转换
 */
public class ToolsUtils {
	private static final String CONFIG = "config";
	private static final double X_PI = Math.PI * 3000.0 / 180.0;

	private static SharedPreferences getSp(Context context) {
		return context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
	}

	public static void setString(Context context, String key, String value) {
		getSp(context).edit().putString(key, value).commit();
	}

	// 未保存过的值读作""
	public static String getString(Context context, String key) {
		return getSp(context).getString(key, "");
	}

	public static void setBoolean(Context context, String key, boolean value) {
		getSp(context).edit().putBoolean(key, value).commit();
	}

	public static boolean getBoolean(Context context, String key) {
		// An unset key reads false, which is what sends a first launch to the guide in
		// SplashActivity.
		return getSp(context).getBoolean(key, false);
	}

	public static void setFloat(Context context, String key, float value) {
		getSp(context).edit().putFloat(key, value).commit();
	}

	public static float getFloat(Context context, String key) {
		// An unset key reads 0.
		return getSp(context).getFloat(key, 0);
	}

	public static void showTextMsg(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	// 屏幕中间显示提示
	public static void showCenterTextMsg(Context context, String msg) {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public static boolean checkNetworkIsConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network at all.
		return info != null && info.isConnected();
	}

	// 网络不可用时提示, 并可进入系统网络设置
	public static void checkNetwork(final Context context) {
		// Needs a context that can show a dialog, such as an activity.
		new AlertDialog.Builder(context).setTitle("网络不可用").setMessage("请检查您的网络连接-_-")
				.setPositiveButton("设置网络", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				}).setNegativeButton("取消", null).show();
	}

	public static int getAndroidSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	// 11位手机号: 1开头, 第二位3到9
	public static boolean isMobileNo(String mobiles) {
		// matches() tests the whole string. "13812345678" passes, "12812345678" fails on its
		// second digit, and a 10-digit number fails on length.
		return mobiles != null && mobiles.matches("1[3-9]\\d{9}");
	}

	/**
	 * GCJ-02 转 百度BD-09, 返回 {lat, lon}
	 */
	public static double[] bd_encrypt(double gg_lat, double gg_lon) {
		// Longitude is taken as the x axis and latitude as the y axis.
		double x = gg_lon, y = gg_lat;
		double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
		// Index 0 is latitude, from the sine; index 1 is longitude, from the cosine.
		return new double[] { z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065 };
	}

	/**
	 * 百度BD-09 转 GCJ-02, 返回 {lat, lon}
	 */
	public static double[] bd_decrypt(double bd_lat, double bd_lon) {
		// Removes the offsets bd_encrypt adds and applies its small corrections with the opposite
		// sign. The result is close to an inverse but not exact, since the corrections are
		// evaluated at the shifted point.
		double x = bd_lon - 0.0065, y = bd_lat - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
		return new double[] { z * Math.sin(theta), z * Math.cos(theta) };
	}
}
