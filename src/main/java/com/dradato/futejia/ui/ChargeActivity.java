/*
 * Drives one phone-charging session from a Bluetooth power bank: it scans over BLE, connects
 * through a bound UartService to the bank whose address comes from the launching intent, exchanges
 * short text commands with it, and reports the session start and end to a web service. Three
 * broadcast receivers and two Handlers share boolean flags: startUpload turns true once the bank
 * answers "2001", isStart once the phone reports AC or USB power, and startCharge and queryInfo
 * once charging info arrived or the timer stopped waiting. handler repeats commands every 1.5 s,
 * chjzHandler ticks every 6 s to close the screen or force a start report, and batteryReceiver
 * redraws the progress view. The session ends through the unplug countdown dialog, the back
 * dialog, a full battery or a low bank charge; each sends OFF_DISCHARGE, sends an end report only
 * if the start report succeeded, and saves the minutes charged, and all but the low-bank path open
 * ChargedActivity.
 */
package com.dradato.futejia.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dradato.futejia.R;
import com.dradato.futejia.bean.NearWifiListBean;
import com.dradato.futejia.services.UartService;
import com.dradato.futejia.utils.ToolsUtils;
import com.dradato.futejia.view.TimerDialog;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class ChargeActivity extends Activity {
	public static final String TAG = "TAG";
	/**
	 * Sent as UTF-8 text by SendCommand; the bank's replies come back through
	 * UARTStatusChangeReceiver.
	 */
	private static final String KEEP_PAIRING = "8000";// 保持连接
	private static final String QUERY_INFORMATION = "8001";// 查询信息
	private static final String CHARGING = "9001";// 充电
	private static final String OFF_DISCHARGE = "9000";// 关闭放电
	private static final String START_BATTERY = "8002";// 开始数据播报

	/**
	 * Report types for requestNetWork; each becomes the actionId with the same number in the
	 * report URL, and only STARTCHARGING and ENDCHARGING are passed to it here.
	 */
	private static final int STARTCHARGING = 1;// 开始充电
	private static final int ENDCHARGING = 2;// 结束充电
	/**
	 * Request code for the enable-Bluetooth prompt started in onResume and checked in
	 * onActivityResult.
	 */
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int BLUETOOTHFAIL = 3;
	private static final int SENDFAIL = 4;
	private static final int BLUETOOTHDISCONNECT = 5;
	private TextView tv_charge_title, tv_charge_dl, tv_battery_time,
			tv_charge_kyxh, tv_charge_kyfz, tv_charge_kscd, tv_charge_bccd,
			tv_charge_xs, tv_charge_fz, tv_charge_jlcd;
	private ImageView iv_charge_right, iv_charge_battery;
	private ProgressBar pb_charge, pb_charge_cd;
	private RelativeLayout rl_charge;
	private Button btn_charge_stor;

	private UartService mService;
	private BluetoothAdapter mBtAdapter = null;
	private List<BluetoothDevice> deviceList;
	/**
	 * time counts chjzHandler ticks; dtime is seconds since MsTime, refreshed only when
	 * batteryReceiver runs, so a saved charge time is as of the last battery broadcast.
	 */
	private int time, dtime;
	private boolean startCharge; // 开始充电
	private boolean queryInfo; // 开始查询参数
	protected boolean csjz;
	protected boolean isxs, isBatteryFull, isgb, isBack;// isBatteryFull为true表示电量已经充满
	protected boolean isDialog; // isDialog为true表示显示过倒计时结束充电界面
	private boolean isstartup; // isstartup为true表示开始充电上报成功
	private boolean startUpload, isStart = false;// startUpload为true表示开始上传数据,isStart为true表示手机已接上电源
	private boolean isLogin, isConnected; // isLogin为true表示用户已经登录,isConnected为true表示手机有联网
	private long MsTime; // 进入界面时的系统时间
	private String sessionId, MacAddress, info;
	/**
	 * Set to 1 when the timer forces the start report and 2 when charging info triggered it; 1
	 * makes requestNetWork send zero capacity and voltage.
	 */
	protected int NoChargeInfo;
	/**
	 * Static copy of the default adapter that chjzHandler uses to switch Bluetooth off.
	 */
	private static BluetoothAdapter btAda;
	private HttpUtils httpUtils;
	private int battery; // 电量
	/**
	 * Colon-separated form of MacAddress built in onCreate and passed to UartService.connect on
	 * each scan result.
	 */
	private static String BATTERY_MACADDRESS; // 充电宝蓝牙地址
	/**
	 * Runs the two command loops on the main thread: message 0 repeats START_BATTERY and message 1
	 * repeats QUERY_INFORMATION, each every 1.5 s until its stop flag is seen.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// 开始数据播报，直到开始上传数据
				// Several copies of this loop can run at once, since each scan result that
				// connects posts another message 0; removeMessages(0) below stops all of them
				// together.
				SendCommand(START_BATTERY);
				if (startUpload) {
					// Only this loop's own messages are cleared, so the query loop that "2001"
					// started keeps running.
					handler.removeMessages(0);
				} else {
					handler.sendEmptyMessageDelayed(0, 1500);
				}
				break;
			case 1:// 查询充电宝信息，直到收到充电信息
				SendCommand(QUERY_INFORMATION);

				// The query is sent once more before the flag is checked, so it goes out one extra
				// time after the info arrives. Clearing every message also drops any pending
				// message 0, and resetting queryInfo lets batteryReceiver restart this loop later.
				if (queryInfo) {
					handler.removeCallbacksAndMessages(null);
					queryInfo = false;
				} else {
					handler.sendEmptyMessageDelayed(1, 1500);
				}

				break;
			}
		};
	};
	// 每收到一个Handler消息，就将time加1，消息每6秒重发一次
	// 当time达到3仍未接上电源或未开始上传数据时，关闭蓝牙并退出界面
	// 当time达到10仍未收到充电信息时，按无充电信息上报开始充电
	private Handler chjzHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Ticks come about 6 s apart starting in onCreate, so time reaches 3 after roughly 12
			// s and 10 after roughly 54 s.
			time++;
			Log.w(TAG, "time = " + time);
			// Branches are tested in order: with startUpload true and no power seen the first
			// applies, with startUpload false the second applies whatever isStart is. The
			// isDisable preference is written before Bluetooth is turned off.
			if (isStart == false && time >= 3 && startUpload) {// 手机未接上电源，蓝牙自动关闭
				ToolsUtils.setBoolean(ChargeActivity.this, "isDisable", true);
				btAda.disable();
				isStart = true;
				chjzHandler.removeCallbacksAndMessages(null);
				ToolsUtils.showCenterTextMsg(ChargeActivity.this, "\u8bf7\u786e\u8ba4\u5145\u7535\u7ebf\u5df2\u63d2\u597d");
				finish();
			} else if (startUpload == false && time >= 3) {// 未开始上传数据，蓝牙自动关闭
				ToolsUtils.setBoolean(ChargeActivity.this, "isDisable", true);
				btAda.disable();
				startUpload = true;
				chjzHandler.removeCallbacksAndMessages(null);
				ToolsUtils.showCenterTextMsg(ChargeActivity.this,
						"\u8bf7\u786e\u8ba4\u5145\u7535\u7ebf\u5df2\u63d2\u597d\u6216\u8054\u7cfb\u670d\u52a1\u5458\u66f4\u6362\u5145\u7535\u5b9d");
				finish();
			} else if (startUpload && isStart && time >= 10) {
				// 仍未收到充电信息时，上报开始充电，并取消计时
				if (startCharge == false && queryInfo == false) {

					NoChargeInfo = 1;

					// requestNetWork still needs a 13-character CHARGING_INFO already stored in
					// preferences, or this report is not sent.
					requestNetWork(STARTCHARGING);
					startCharge = true;
				}
				chjzHandler.removeCallbacksAndMessages(null);
			} else {
				chjzHandler.sendEmptyMessageDelayed(2, 6000);
			}

		}

	};

	/**
	 * Handles every ACTION_BATTERY_CHANGED broadcast and is registered only when an adapter
	 * exists. It switches to the charging view once both flags hold, refreshes the elapsed time,
	 * periodically restarts the query loop and redraws the level.
	 */
	public BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// isDisable is written false here, undoing the true that chjzHandler writes when it
			// turns Bluetooth off.
			if (isStart && startUpload) {
				ToolsUtils.setBoolean(ChargeActivity.this, "isDisable", false);
				iv_charge_right.setVisibility(View.VISIBLE);
				tv_charge_title.setText("\u4f0f\u7279\u52a0");
				rl_charge.setVisibility(View.VISIBLE);
				pb_charge.setVisibility(View.GONE);
				tv_charge_dl.setVisibility(View.VISIBLE);
			}

			// Elapsed time counts from MsTime, set when the screen was created, not from when
			// charging began. Example: dtime 3725 shows 1 hour and (3725 % 3600) / 60 = 2 minutes;
			// dtime 125 shows 2 minutes.
			dtime = (int) ((System.currentTimeMillis() - MsTime) / 1000);
			if (dtime >= 0 && dtime < 60) {
				tv_battery_time.setText("\u5df2\u5145\u75350\u5206\u949f...");
			} else if (dtime >= 60 && dtime < 3600) {
				tv_battery_time.setText("\u5df2\u5145\u7535" + dtime / 60 + "\u5206\u949f...");
			} else if (dtime >= 3600) {
				tv_battery_time.setText("\u5df2\u5145\u7535" + dtime / 3600 + "\u5c0f\u65f6"
						+ (dtime % 3600) / 60 + "\u5206\u949f...");
			}
			// Restarts the query loop once at least 500 s have passed and the whole minutes are a
			// multiple of 5: dtime 600 is minute 10 and posts, dtime 500 is minute 8 and does not.
			// Every broadcast within a qualifying minute posts another message 1.
			if (dtime >= 500 && (dtime / 60) % 5 == 0) {
				handler.sendEmptyMessageDelayed(1, 0);
			}
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				// The raw level extra is used directly as a percentage, defaulting to 0 when
				// absent.
				battery = intent.getIntExtra("level", 0);
				// At 100 the session ends once; isBatteryFull keeps a later broadcast at 100 from
				// calling endChargeing again and sends it to the redraw branch instead.
				if (battery == 100 && isBatteryFull == false) {
					isBatteryFull = true;
					ToolsUtils.showCenterTextMsg(ChargeActivity.this,
							"\u60a8\u7684\u624b\u673a\u7535\u5df2\u5145\u6ee1,\u611f\u8c22\u4f7f\u7528\u4f0f\u7279\u52a0!");

					endChargeing();
				} else {
					tv_charge_dl.setText(battery + "%");
					pb_charge_cd.setProgress(battery);
					// The three label colours mark one of three stages: up to 60, 61 to 95, and
					// above 95.
					if (battery >= 0 && battery <= 60) {
						tv_charge_kscd.setTextColor(getResources().getColor(
								R.color.charged_text_green));
					} else if (battery > 60 && battery <= 95) {
						tv_charge_kscd.setTextColor(getResources().getColor(
								R.color.black));
						tv_charge_bccd.setTextColor(getResources().getColor(
								R.color.charged_text_green));
					} else {
						tv_charge_kscd.setTextColor(getResources().getColor(
								R.color.black));
						tv_charge_bccd.setTextColor(getResources().getColor(
								R.color.black));
						tv_charge_jlcd.setTextColor(getResources().getColor(
								R.color.charged_text_green));
					}

					// Picks the image and remaining-time texts in 10-point steps. The four views
					// are shown again first, so each band hides only its own.
					tv_charge_kyxh.setVisibility(View.VISIBLE);
					tv_charge_xs.setVisibility(View.VISIBLE);
					tv_charge_kyfz.setVisibility(View.VISIBLE);
					tv_charge_fz.setVisibility(View.VISIBLE);
					// Example: battery 50 falls in the 46 to 55 band, shows "1" and "12" and loads
					// image five. tv_charge_dl turns white from 36 upward and is not set back to
					// another colour anywhere here.
					if (battery >= 0 && battery <= 15) {
						tv_charge_kyxh.setText("2");
						tv_charge_kyfz.setVisibility(View.GONE);
						tv_charge_fz.setVisibility(View.GONE);
						// Glide loads the band's drawable without transformation and keeps the
						// decoded result in its disk cache.
						Glide.with(ChargeActivity.this)
								.load(R.drawable.one)
								.dontTransform()
								.diskCacheStrategy(DiskCacheStrategy.RESULT)
								.into(iv_charge_battery);

					} else if (battery > 15 && battery <= 25) {
						tv_charge_kyxh.setText("1");
						tv_charge_kyfz.setText("48");
						Glide.with(ChargeActivity.this)
								.load(R.drawable.two)
								.dontTransform()
								.diskCacheStrategy(DiskCacheStrategy.RESULT)
								.into(iv_charge_battery);

					} else if (battery > 25 && battery <= 35) {
						tv_charge_kyxh.setText("1");
						tv_charge_kyfz.setText("36");
						Glide.with(ChargeActivity.this)
								.load(R.drawable.three)
								.dontTransform()
								.diskCacheStrategy(DiskCacheStrategy.RESULT)
								.into(iv_charge_battery);

					} else if (battery > 35 && battery <= 45) {
						tv_charge_dl.setTextColor(getResources().getColor(
								R.color.login_text_white));
						tv_charge_kyxh.setText("1");
						tv_charge_kyfz.setText("24");
						Glide.with(ChargeActivity.this)
								.load(R.drawable.four)
								.dontTransform()
								.diskCacheStrategy(DiskCacheStrategy.RESULT)
								.into(iv_charge_battery);

					} else if (battery > 45 && battery <= 55) {
						tv_charge_dl.setTextColor(getResources().getColor(
								R.color.login_text_white));
						tv_charge_kyxh.setText("1");
						tv_charge_kyfz.setText("12");
						Glide.with(ChargeActivity.this)
								.load(R.drawable.five)
								.dontTransform()
								.diskCacheStrategy(DiskCacheStrategy.RESULT)
								.into(iv_charge_battery);

					} else if (battery > 55 && battery <= 65) {
						tv_charge_dl.setTextColor(getResources().getColor(
								R.color.login_text_white));

						tv_charge_kyxh.setText("1");
						tv_charge_kyfz.setVisibility(View.GONE);
						tv_charge_fz.setVisibility(View.GONE);

						Glide.with(ChargeActivity.this)
								.load(R.drawable.six)
								.dontTransform()
								.diskCacheStrategy(DiskCacheStrategy.RESULT)
								.into(iv_charge_battery);

					} else if (battery > 65 && battery <= 75) {
						tv_charge_dl.setTextColor(getResources().getColor(
								R.color.login_text_white));

						tv_charge_kyfz.setText("48");
						tv_charge_kyxh.setVisibility(View.GONE);
						tv_charge_xs.setVisibility(View.GONE);

						Glide.with(ChargeActivity.this)
								.load(R.drawable.seven)
								.dontTransform()
								.diskCacheStrategy(DiskCacheStrategy.RESULT)
								.into(iv_charge_battery);

					} else if (battery > 75 && battery <= 85) {
						tv_charge_dl.setTextColor(getResources().getColor(
								R.color.login_text_white));

						tv_charge_kyfz.setText("36");
						tv_charge_kyxh.setVisibility(View.GONE);
						tv_charge_xs.setVisibility(View.GONE);
						Glide.with(ChargeActivity.this)
								.load(R.drawable.eight)
								.dontTransform()
								.diskCacheStrategy(DiskCacheStrategy.RESULT)
								.into(iv_charge_battery);

					} else if (battery > 85 && battery <= 95) {
						tv_charge_dl.setTextColor(getResources().getColor(
								R.color.login_text_white));

						tv_charge_kyfz.setText("24");
						tv_charge_kyxh.setVisibility(View.GONE);
						tv_charge_xs.setVisibility(View.GONE);
						Glide.with(ChargeActivity.this)
								.load(R.drawable.nine)
								.dontTransform()
								.diskCacheStrategy(DiskCacheStrategy.RESULT)
								.into(iv_charge_battery);

					} else {
						// Reached for 96 to 99 and, once isBatteryFull is set, for 100.
						tv_charge_dl.setTextColor(getResources().getColor(
								R.color.login_text_white));

						tv_charge_kyfz.setText("5");
						tv_charge_kyxh.setVisibility(View.GONE);
						tv_charge_xs.setVisibility(View.GONE);

						Glide.with(ChargeActivity.this)
								.load(R.drawable.ten)
								.dontTransform()
								.diskCacheStrategy(DiskCacheStrategy.RESULT)
								.into(iv_charge_battery);

					}
				}
			}
		}
	};

	/**
	 * Watches the plugged extra of battery broadcasts; USB_init registers it before the adapter
	 * check in onCreate.
	 */
	public BroadcastReceiver BtStatusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				Log.d("Battery", "" + intent.getIntExtra("plugged", 0));

				// 0 means unplugged. Any value other than 0, AC or USB leaves isStart unchanged.
				if (intent.getIntExtra("plugged", 0) == 0) {

					// The countdown dialog appears at most once per screen, only after charging
					// began, and not after leaving through back or a full battery.
					if (isStart && startUpload && !isBack && !isDialog
							&& !isBatteryFull) {
						isDialog = true;
						// TimerDialog gets a title, a positive label, a listener and the number 5;
						// the listener repeats the steps of endChargeing and also dismisses the
						// dialog.
						final TimerDialog timedialog = new TimerDialog(
								ChargeActivity.this);
						timedialog.setTitle("\u5012\u8ba1\u65f65S\u7ed3\u675f\u5145\u7535");
						timedialog.setPositiveButton("\u7ed3\u675f\u5145\u7535",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										ToolsUtils
												.setString(
														ChargeActivity.this,
														"ChargeTime",
														String.valueOf(dtime / 60));
										SendCommand(OFF_DISCHARGE);
										timedialog.disMiss();
										if (isstartup) {
											requestNetWork(ENDCHARGING);
										}

										Intent intent = new Intent();
										intent.putExtra("MacAddress",
												MacAddress);
										intent.setClass(ChargeActivity.this,
												ChargedActivity.class);
										startActivity(intent);
										finish();
									}
								}, 5);
						timedialog.show();
						timedialog.setButtonType(DialogInterface.BUTTON_POSITIVE, 5, true);

					}
				} else if (intent.getIntExtra("plugged", 0) == BatteryManager.BATTERY_PLUGGED_AC) {
					isStart = true;
				} else if (intent.getIntExtra("plugged", 0) == BatteryManager.BATTERY_PLUGGED_USB) {
					isStart = true;
				}
			}
		}
	};
	/**
	 * Takes the UartService instance from its local binder and closes the screen if initialize
	 * fails. Until this runs, SendCommand drops every command and addDevice makes no connect
	 * attempt.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder rawBinder) {
			mService = ((UartService.LocalBinder) rawBinder).getService();
			Log.d(TAG, "onServiceConnected mService= " + mService);
			if (!mService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				finish();
			}

		}

		public void onServiceDisconnected(ComponentName classname) {
			mService = null;
		}
	};
	/**
	 * Each scan result goes to addDevice while startUpload is false; the first result after it
	 * turns true stops scanning.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			if (startUpload == false) {
				addDevice(device, rssi);
			} else {
				mBtAdapter.stopLeScan(mLeScanCallback);
			}
		}
	};

	/**
	 * Receives UartService's local broadcasts; nothing is handled while mService is null,
	 * including after onDestroy clears it.
	 */
	private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (mService != null) {
				if (action
						.equals("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED")) {
					// Enables notifications so the bank's replies arrive as ACTION_DATA_AVAILABLE.
					mService.enableTXNotification();
				}

				if (action
						.equals("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE")) {

					final byte[] txValue = intent
							.getByteArrayExtra("com.nordicsemi.nrfUART.EXTRA_DATA");
					// Parsing runs on the main thread, where the Handlers and views also run; any
					// exception inside, such as a non-numeric capacity, is caught and only logged.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								info = new String(txValue, "UTF-8");

								Log.w(TAG, "info = " + info);

								// A "2001" reply starts the session: CHARGING is written twice,
								// startUpload becomes true, which ends the START_BATTERY loop and
								// the scan, the phone's current level is saved as a float, and the
								// query loop starts.
								if (info.equals("2001")) {
									SendCommand(CHARGING);
									SendCommand(CHARGING);
									startUpload = true;

									// 1.5S后开始用Handler查询充电宝充电信息
									ToolsUtils
											.setFloat(ChargeActivity.this,
													"ChargeBattery",
													battery);
									handler.sendEmptyMessageDelayed(1, 1500);
								}

								// Charging info is a 13-character reply ending in "1"; it is
								// stored under CHARGING_INFO, which requestNetWork reads, then
								// read straight back for the capacity check.
								if ((info.length() == 13)
										&& info.substring(
												info.length() - 1)
												.equals("1")) {
									Log.w(TAG, "\u5f00\u59cb\u5145\u7535\u67e5\u8be2\u4fe1\u606f 8001info = "
											+ info);

									ToolsUtils.setString(
											ChargeActivity.this,
											"CHARGING_INFO", info);

									String CHARGING_INFO = ToolsUtils.getString(
											ChargeActivity.this,
											"CHARGING_INFO");
									if (CHARGING_INFO != null
											&& !CHARGING_INFO.equals("")
											&& CHARGING_INFO.length() == 13) {
										String chargerCaps = CHARGING_INFO
												.substring(8, 10); // 剩余电量

										ToolsUtils.showCenterTextMsg(
												ChargeActivity.this,
												"\u5145\u7535\u5b9d\u5269\u4f59\u7535\u91cf\u4e3a" + chargerCaps
														+ "%");
										// Example: if characters 8 and 9 are "12", 12 is at most
										// 15, so discharge is switched off, an end report goes out
										// if the start report succeeded, the minutes are saved and
										// the screen closes without opening ChargedActivity; "40"
										// continues.
										if (Integer
												.valueOf(chargerCaps) <= 15) {
											ToolsUtils
													.showCenterTextMsg(
															ChargeActivity.this,
															"\u5145\u7535\u5b9d\u5269\u4f59\u7535\u91cf\u8fc7\u4f4e,\u8bf7\u8054\u7cfb\u670d\u52a1\u5458\u66f4\u6362\u5145\u7535\u5b9d");
											SendCommand(OFF_DISCHARGE);
											if (isstartup) {
												requestNetWork(ENDCHARGING);
											}
											ToolsUtils
													.setString(
															ChargeActivity.this,
															"ChargeTime",
															String.valueOf(dtime / 60));
											finish();
											return;
										}

									}
									// 收到充电信息后，若尚未上报开始充电则上报
									// 查询充电宝信息标志queryInfo设为true，查询Handler据此停止
									if (startCharge == false) {

										// 2 means the start report follows real info, so the
										// stored capacity and voltage are sent.
										NoChargeInfo = 2;

										requestNetWork(STARTCHARGING);

										startCharge = true;
									}

									queryInfo = true;

								}

							} catch (Exception e) {
								Log.e(TAG, e.toString());
							}
						}
					});
				}

				if (action
						.equals("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART")) {
					showMessage("Device doesn't support UART. Disconnecting");
					mService.disconnect();
				}
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charge);
		MacAddress = getIntent().getStringExtra("MacAddress");

		// The launching intent must carry a "MacAddress" extra, which is used as is. The regex
		// adds a colon after every pair of characters except the last: "ABCDEF" becomes
		// "AB:CD:EF".
		BATTERY_MACADDRESS = MacAddress.replaceAll(".{2}(?!$)", "$0:");

		Log.w(TAG, "MacAddress = " + MacAddress);
		Log.w(TAG, "BATTERY_MACADDRESS = " + BATTERY_MACADDRESS);
		btAda = BluetoothAdapter.getDefaultAdapter();
		// Registers BtStatusReceiver before the adapter check below, so power changes are tracked
		// from the start.
		USB_init();
		// Start point of the elapsed time that is shown and saved as ChargeTime.
		MsTime = System.currentTimeMillis();
		// Connectivity is read once here; requestNetWork sends nothing for the rest of the screen
		// if the phone was offline at this moment.
		isConnected = ToolsUtils.checkNetworkIsConnected(this);
		httpUtils = new HttpUtils();
		tv_charge_title = (TextView) findViewById(R.id.tv_charge_title);
		iv_charge_right = (ImageView) findViewById(R.id.iv_charge_right);
		iv_charge_battery = (ImageView) findViewById(R.id.iv_charge_battery);

		tv_charge_dl = (TextView) findViewById(R.id.tv_charge_dl);
		tv_battery_time = (TextView) findViewById(R.id.tv_battery_time);
		tv_charge_kyxh = (TextView) findViewById(R.id.tv_charge_kyxh);
		tv_charge_kyfz = (TextView) findViewById(R.id.tv_charge_kyfz);
		rl_charge = (RelativeLayout) findViewById(R.id.rl_charge);
		pb_charge = (ProgressBar) findViewById(R.id.pb_charge);
		pb_charge_cd = (ProgressBar) findViewById(R.id.pb_charge_cd);
		tv_charge_kscd = (TextView) findViewById(R.id.tv_charge_kscd);
		tv_charge_bccd = (TextView) findViewById(R.id.tv_charge_bccd);
		tv_charge_xs = (TextView) findViewById(R.id.tv_charge_xs);
		tv_charge_fz = (TextView) findViewById(R.id.tv_charge_fz);
		tv_charge_jlcd = (TextView) findViewById(R.id.tv_charge_jlcd);
		btn_charge_stor = (Button) findViewById(R.id.btn_charge_stor);
		btn_charge_stor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goToShop();
			}
		});
		pb_charge_cd.setMax(100);
		iv_charge_right.setVisibility(View.GONE);
		iv_charge_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(ChargeActivity.this,
						FreeWifiActivity.class));
			}
		});
		tv_charge_title.setText("\u6b63\u5728\u8fde\u63a5\u5145\u7535\u5b9d...");
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter the screen finishes before the battery receiver, service binding,
		// scan and timer are started.
		if (mBtAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG)
					.show();
			finish();
		} else {

			deviceList = new ArrayList<BluetoothDevice>();
			IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			registerReceiver(batteryReceiver, filter);
			// Binds UartService and registers the UART receiver; the scan below reaches addDevice,
			// which connects only once mService is set.
			service_init();

			mBtAdapter.startLeScan(mLeScanCallback);
			// The first tick runs at once; later ticks reschedule themselves every 6 s.
			chjzHandler.sendEmptyMessage(2);

		}
	}

	/****
	 * 软件关闭GPS
	 */
	private void closeGPS() {
		Intent GPSIntent = new Intent();
		GPSIntent
				.setClassName("com.android.settings",
						"com.android.settings.widget.SettingsAppWidgetProvider");
		GPSIntent.addCategory("android.intent.category.ALTERNATIVE");
		GPSIntent.setData(Uri.parse("custom:3"));
		try {
			PendingIntent.getBroadcast(this, 0, GPSIntent, 0).send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	// 监听手机充电状态
	private void USB_init() {
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(BtStatusReceiver, mIntentFilter);
	}

	/**
	 * Writes the command only while the service is bound; a null message or an unbound service
	 * drops it with no error.
	 */
	private void SendCommand(String message) {
		byte[] value = null;
		try {
			// send data to service
			if (message != null)
				value = message.getBytes("UTF-8");

			if (value != null && mService != null) {
				mService.writeRXCharacteristic(value);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each scan result triggers a connect attempt to BATTERY_MACADDRESS, whichever device was
	 * found, and each successful call starts another START_BATTERY loop. deviceList records each
	 * distinct address seen while the service was bound.
	 */
	private void addDevice(BluetoothDevice device, int rssi) {
		boolean deviceFound = false;

		for (BluetoothDevice listDev : deviceList) {
			if (listDev.getAddress().equals(device.getAddress())) {
				deviceFound = true;
				break;
			}
		}

		if (mService != null) {
			boolean connect = mService.connect(BATTERY_MACADDRESS);
			if (connect)
				handler.sendEmptyMessageDelayed(0, 0);
			if (!deviceFound) {
				deviceList.add(device);
			}
		}

	}

	private void service_init() {
		Intent bindIntent = new Intent(this, UartService.class);
		bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

		LocalBroadcastManager.getInstance(this).registerReceiver(
				UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
	}

	/**
	 * Its actions match the strings that UARTStatusChangeReceiver compares.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
		return intentFilter;
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "onDestroy()");
		// Ends the command and tick loops, so they neither send nor switch Bluetooth off later.
		handler.removeCallbacksAndMessages(null);
		chjzHandler.removeCallbacksAndMessages(null);
		// Without an adapter onCreate finished before scanning, registering or binding.
		if (mBtAdapter == null) {
			return;
		}

		mBtAdapter.stopLeScan(mLeScanCallback);
		if (BtStatusReceiver != null) {
			try {
				unregisterReceiver(BtStatusReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (batteryReceiver != null) {
			try {
				unregisterReceiver(batteryReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					UARTStatusChangeReceiver);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

		// Unbinds and stops the service, then clears mService, which every receiver and
		// SendCommand check before using it.
		unbindService(mServiceConnection);
		if (mService != null) {
			mService.stopSelf();
			mService = null;
		}

	}

	@Override
	public void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
		// Scanning stops whenever the screen is hidden and is not restarted in onStart or
		// onResume.
		mBtAdapter.stopLeScan(mLeScanCallback);
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();
		// ISBIND decides in goToShop whether the points page or the login screen opens; rereading
		// it on each resume lets a login made in LoginActivity take effect.
		isLogin = ToolsUtils.getBoolean(this, "ISBIND");
		Log.d(TAG, "onResume");
		// If Bluetooth is off the system prompt is shown; declining it closes the screen in
		// onActivityResult.
		if (!mBtAdapter.isEnabled()) {
			Log.i(TAG, "onResume - BT not enabled yet");
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(this, "Bluetooth has turned on ",
						Toast.LENGTH_SHORT).show();

			} else {
				Log.d(TAG, "BT not enabled");
				Toast.makeText(this, "Problem in BT Turning ON ",
						Toast.LENGTH_SHORT).show();
				finish();
			}
			break;

		default:
			Log.e(TAG, "wrong request code");
			break;
		}
	}

	private void showMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * When logged in, the stored mdn goes into the page URL and the listener is assigned to a
	 * static field of CreditActivity after startActivity. Its callbacks only show dialogs or a
	 * toast, and the dialog buttons do nothing beyond closing.
	 */
	private void goToShop() {
		if (isLogin) {
			String mdn = ToolsUtils.getString(this, "mdn");

			Intent intent = new Intent();
			intent.setClass(this, CreditActivity.class);
			intent.putExtra("navColor", "#4CB648");
			intent.putExtra("titleColor", "#ffffff");
			intent.putExtra("url", "https://api.powerbank.example/service/point/index?mdn=" + mdn);
			startActivity(intent);
			CreditActivity.creditsListener = new CreditActivity.CreditsListener() {
				@Override
				public void onShareClick(WebView webView, String shareUrl,
						String shareThumbnail, String shareTitle,
						String shareSubtitle) {
					new AlertDialog.Builder(webView.getContext())
							.setTitle("\u5206\u4eab\u4fe1\u606f")
							.setItems(
									new String[] { "\u6807\u9898\uff1a" + shareTitle,
											"\u526f\u6807\u9898\uff1a" + shareSubtitle,
											"\u7f29\u7565\u56fe\u5730\u5740\uff1a" + shareThumbnail,
											"\u94fe\u63a5\uff1a" + shareUrl }, null)
							.setNegativeButton("\u786e\u5b9a", null).show();
				}

				@Override
				public void onLoginClick(WebView webView, String currentUrl) {
					new AlertDialog.Builder(webView.getContext())
							.setTitle("\u8df3\u8f6c\u767b\u5f55").setMessage("\u8df3\u8f6c\u5230\u767b\u5f55\u9875\u9762\uff1f")
							.setPositiveButton("\u662f", null)
							.setNegativeButton("\u5426", null).show();
				}

				public void onCopyCode(WebView webView, String code) {
					new AlertDialog.Builder(webView.getContext())
							.setTitle("\u590d\u5236\u5238\u7801")
							.setMessage("\u5df2\u590d\u5236\uff0c\u5238\u7801\u4e3a\uff1a" + code)
							.setPositiveButton("\u662f", null)
							.setNegativeButton("\u5426", null).show();
				}

				public void onLocalRefresh(WebView mWebView, String credits) {
					Toast.makeText(ChargeActivity.this, "\u89e6\u53d1\u672c\u5730\u5237\u65b0\u79ef\u5206\uff1a" + credits,
							Toast.LENGTH_SHORT).show();
				}
			};

		} else {
			startActivity(new Intent(this, LoginActivity.class));
			overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
		}
	}

	/**
	 * Sends one GET report, but only if the phone was online at onCreate and a 13-character
	 * CHARGING_INFO is stored; otherwise it returns with no report and no log.
	 */
	private void requestNetWork(final int reportType) {
		if (isConnected) {
			String CHARGING_INFO = ToolsUtils.getString(this, "CHARGING_INFO");
			if (CHARGING_INFO != null && !CHARGING_INFO.equals("")
					&& CHARGING_INFO.length() == 13) {
				RequestParams params = new RequestParams();

				int actionId = 0;
				params.addHeader("osName", ToolsUtils.getString(this, "osName"));
				params.addHeader("appName",
						ToolsUtils.getString(this, "appName"));
				params.addHeader("uuid", ToolsUtils.getString(this, "uuid"));
				// mdn falls back to uuid when the stored mdn is missing or empty.
				if (ToolsUtils.getString(this, "mdn") != null
						&& !ToolsUtils.getString(this, "mdn").equals("")) {
					params.addHeader("mdn", ToolsUtils.getString(this, "mdn"));
				} else {
					params.addHeader("mdn", ToolsUtils.getString(this, "uuid"));
				}
				params.addHeader("mobileType",
						ToolsUtils.getString(this, "mobileType"));
				params.addHeader("token",
						ToolsUtils.getString(this, "XG_TOKEN"));

				// Same offsets as the capacity check in UARTStatusChangeReceiver.
				String chargerCap = CHARGING_INFO.substring(8, 10); // 剩余电量
				String chargerVol = CHARGING_INFO.substring(10, 12); // 输出电压

				Log.d(TAG, "chargerCap = " + chargerCap);
				Log.d(TAG, "chargerVol = " + chargerVol);
				String lon = ToolsUtils.getString(this, "LON");
				String lat = ToolsUtils.getString(this, "LAT");
				// The stored latitude and longitude strings pass through ToolsUtils.bd_decrypt;
				// element 0 of its result is sent as latitude and element 1 as longitude.
				double[] latlon = ToolsUtils.bd_decrypt(Double.parseDouble(lat),
						Double.parseDouble(lon));
				double latitude = latlon[0]; // 纬度
				double longitude = latlon[1]; // 经度
				if (reportType == STARTCHARGING) {
					Timestamp now = new Timestamp(System.currentTimeMillis());
					Log.w(TAG, "now = " + now.toString());
					// sessionId is the timestamp's text with dashes, spaces, colons and the dot
					// removed, leaving only digits; it is set only on a start report, so the end
					// report reuses it.
					sessionId = now.toString().replace("-", "").replace(" ", "")
							.replace(":", "").replace(".", "");
					actionId = 1;
					// When the timer forced the start, capacity and voltage are sent as 0 instead
					// of the stored values.
					if (NoChargeInfo == 1) {
						chargerCap = "0";
						chargerVol = "0";
					}
				} else if (reportType == ENDCHARGING) {
					actionId = 2;
				} else if (reportType == BLUETOOTHFAIL) {
					actionId = 3;
				} else if (reportType == SENDFAIL) {
					actionId = 4;
				} else if (reportType == BLUETOOTHDISCONNECT) {
					actionId = 5;
				}

				httpUtils.send(
						HttpRequest.HttpMethod.GET,
						"https://api.powerbank.example/service/charger/report?sessionId="
								+ sessionId + "&lon=" + longitude + "&lat="
								+ latitude + "&actionId=" + actionId + "&uid="
								+ MacAddress + "&chargerCap=" + chargerCap
								+ "&chargerVol=" + chargerVol, params,
						new RequestCallBack<String>() {

							@Override
							public void onSuccess(
									ResponseInfo<String> responseInfo) {
								Log.w(TAG, "\u8bf7\u6c42\u6210\u529fresult= " + responseInfo.result);
								try {
									// A body that is not JSON is passed to onFailure, which only
									// logs.
									processData(responseInfo.result, reportType);
								} catch (JsonSyntaxException e) {
									// 返回的不是JSON(如代理的错误页), 按请求失败处理
									onFailure(new HttpException(e.toString(), e), e.getMessage());
								}

							}

							@Override
							public void onFailure(HttpException error, String msg) {
								Log.w(TAG, "\u66f4\u65b0\u4fe1\u606f\u8bf7\u6c42\u5931\u8d25");
							}
						});
			}
		}

	}

	/**
	 * Only a result field equal to "0" counts as success; a successful start report sets
	 * isstartup, which gates every end report.
	 */
	private void processData(String result, int reportType) {
		Gson gson = new Gson();
		NearWifiListBean nearWifiListBean = gson.fromJson(result,
				NearWifiListBean.class);

		if (reportType == STARTCHARGING) {
			if (nearWifiListBean.result.equals("0")) {
				isstartup = true;
				Log.w(TAG, "\u5f00\u59cb\u5145\u7535\u4e0a\u62a5\u6210\u529f");
			} else {
				Log.w(TAG, "\u5f00\u59cb\u5145\u7535\u4e0a\u62a5\u5931\u8d25");
			}
		} else if (reportType == ENDCHARGING) {
			if (nearWifiListBean.result.equals("0")) {
				Log.w(TAG, "\u7ed3\u675f\u5145\u7535\u4e0a\u62a5\u6210\u529f");
			} else {
				Log.w(TAG, "\u7ed3\u675f\u5145\u7535\u4e0a\u62a5\u5931\u8d25");
			}
		}
	}

	@Override
	public void onBackPressed() {
		// While charging, leaving needs confirmation and ends the session; otherwise back just
		// closes the screen.
		if (isStart && startUpload) {
			new AlertDialog.Builder(this)
					.setTitle("\u6b63\u5728\u5145\u7535\u4e2d")
					.setMessage("\u60a8\u786e\u5b9a\u8981\u9000\u51fa\u672c\u754c\u9762\u7ed3\u675f\u5145\u7535\u5417?")
					.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// isBack keeps BtStatusReceiver from opening its countdown dialog if
							// the cable is pulled after this.
							isBack = true;

							endChargeing();

						}
					}).setNegativeButton("\u53d6\u6d88", null).show();
		} else {
			finish();
		}

	}

	/**
	 * Shared end path for a full battery and a confirmed back. ChargeTime is whole minutes of the
	 * last dtime, so 3725 s saves "62", and ChargedActivity receives the same MacAddress extra
	 * this screen was started with.
	 */
	private void endChargeing() {
		SendCommand(OFF_DISCHARGE);
		if (isstartup) {
			requestNetWork(ENDCHARGING);
		}
		ToolsUtils.setString(ChargeActivity.this, "ChargeTime",
				String.valueOf(dtime / 60));
		Intent intent = new Intent();
		intent.putExtra("MacAddress", MacAddress);
		intent.setClass(ChargeActivity.this, ChargedActivity.class);
		startActivity(intent);

		finish();
	}
}
