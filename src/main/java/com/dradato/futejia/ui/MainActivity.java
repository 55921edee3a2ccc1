/*
 * Hosts the app's main screen, a left sliding menu over a content fragment, and runs the startup
 * work in onCreate. onCreate stores device and app descriptors through ToolsUtils; checkVersion
 * and requestNetWork later read them back as request headers. It then registers for push, sends
 * the login request, checks for an update and starts periodic location fixes. The location
 * listener and the battery receiver share the battery field and the stored LAT and LON values, and
 * together they trigger a location report when the level is 20 or below. The handler connects the
 * version response and the back-key timer to UI actions.
 */
package com.dradato.futejia.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.dradato.futejia.R;
import com.dradato.futejia.bean.PushInfoBean;
import com.dradato.futejia.bean.UpdateAppInfoBean;
import com.dradato.futejia.bean.UserInfoBean;
import com.dradato.futejia.fragment.ContentFragment;
import com.dradato.futejia.fragment.LeftmenuFragment;
import com.dradato.futejia.services.UpdateService;
import com.dradato.futejia.utils.ToolsUtils;

import java.util.UUID;

/**
 * 作用:下载页,登录页,主页面
 */
public class MainActivity extends SlidingFragmentActivity {
	/**
	 * Tags given to the two fragments in initFragment, so they can later be found with
	 * findFragmentByTag.
	 */
	public static final String LEFT_MENUT_TAG = "left_menut_tag";
	public static final String MAIN_FRAMENT_TAG = "main_frament_tag";
	/**
	 * Handler message code for a successful version check; code 1 is the back-key reset sent from
	 * onKeyUp.
	 */
	private static final int WHAT_REQUEST_SUCCESS = 2;
	private HttpUtils httpUtils;
	private String version;// 当前版本的version
	private String token;
	private UpdateAppInfoBean updateAppInfo;
	/**
	 * True means the next back press only shows the warning toast; false means a second press
	 * within the 2 s window goes to the default back handling.
	 */
	private boolean isExit = true;
	// //////////////////////////百度定位//////////////////////////////////////////////////
	LocationClient mLocClient;
	boolean isFirstLoc = true;// 是否首次定位
	private MyLocationListenner myListener = new MyLocationListenner();
	private MyLocationConfiguration.LocationMode mCurrentMode;
	private boolean isConnected;
	/**
	 * Flags passed to requestNetWork and processData to choose the endpoint and the response bean,
	 * so the two values must stay distinct.
	 */
	private int login = 0;// 登录请求
	private int xgpush = 1;// 定位推送请求
	/**
	 * Raw "level" extra from the battery broadcast; it stays 0 until the first broadcast arrives.
	 */
	private int battery;
	/**
	 * Set before a low-battery report is sent and cleared only when that report fails, which
	 * limits reporting to one request per activity instance.
	 */
	private boolean isPush;// 是否定位定位推送

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ToolsUtils.showCenterTextMsg(this,
				"若要使用充电功能,请先开启蓝牙,并用数据线连接充电宝");
		isConnected = ToolsUtils.checkNetworkIsConnected(this);
		if (!isConnected) {
			ToolsUtils.showCenterTextMsg(this, "请检查您的网络连接-_-");
		}
		httpUtils = new HttpUtils();
		// 获取当前手机的分辨率（宽或者高）
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeigh = dm.heightPixels;
		// Stored as strings because ToolsUtils keeps string values.
		ToolsUtils.setString(this, "screenWidth", String.valueOf(screenWidth));
		ToolsUtils.setString(this, "screenHeigh", String.valueOf(screenHeigh));

		setContentView(R.layout.activity_main);

		// 获取系统的名称
		String osName = "Android" + " " + android.os.Build.VERSION.RELEASE;
		ToolsUtils.setString(this, "osName", osName);
		Log.w("TAG", "Channel = "
				+ getAppMetaData("futeplus_Channel"));
		// 获取App的名称
		String appName = "futeplus" + " " + getVersion() + " "
				+ getAppMetaData("futeplus_Channel");
		ToolsUtils.setString(this, "appName", appName);
		// 获取设备uuid
		String uuid = getMyUUID();
		ToolsUtils.setString(this, "uuid", uuid);
		// 获取手机品牌+型号
		String mobileType = Build.BRAND + " "
				+ android.os.Build.MODEL;
		Log.w("TAG", "mobileType = " + mobileType);
		ToolsUtils.setString(this, "mobileType", mobileType);

		// 设置侧滑菜单
		setBehindContentView(R.layout.activity_leftmenu);
		SlidingMenu slidingMenu = getSlidingMenu();
		slidingMenu.setMode(SlidingMenu.LEFT);// 左侧滑菜单
		// The menu leaves a quarter of the screen visible, for example 1080 / 4 = 270 px on a 1080
		// px wide screen.
		slidingMenu.setBehindOffset(screenWidth / 4);

		initFragment();

		// 推送
		XGPushManager.registerPush(this);
		Intent service = new Intent(this, com.tencent.android.tpush.service.XGPushService.class);
		this.startService(service);
		// Kept in the field for the token header and also stored under XG_TOKEN.
		token = XGPushConfig.getToken(this);
		ToolsUtils.setString(this, "XG_TOKEN", token);
		// Sent after the header values above are stored, because requestNetWork reads them back
		// through ToolsUtils.
		requestNetWork(login);
		// 监听电量变化
		IntentFilter filter = new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED);
		
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level
		// right after registration as well as on later changes.
		registerReceiver(batteryReceiver, filter);
		// 版本检测更新
		version = getVersion();
		Log.w("TAG", "当前version = " + version);
		checkVersion();
		/************************************************************************/
		// 地图定位
		mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
		// 定位初始化
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// With a 2000 ms scan span, onReceiveLocation may be called about every 2 seconds while
		// the client runs.
		option.setScanSpan(2000);// 定时定位，每隔2秒定位一下
		mLocClient.setLocOption(option);
		mLocClient.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (handler != null) {
			// Passing null removes every pending message, including a delayed back-key reset and a
			// queued version result, so neither runs after destroy.
			handler.removeCallbacksAndMessages(null);// 移除所有的消息
		}
		/** 使用完了一定要调用这个方法 */
		ShareSDK.stopSDK(this);
		// 停止定位和电量监听
		mLocClient.stop();
		// Matches the registerReceiver call in onCreate; the receiver stays registered for the
		// activity's whole life.
		unregisterReceiver(batteryReceiver);
	}

	// 版本信息
	public Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				isExit = true;
				break;
			case WHAT_REQUEST_SUCCESS:// 版本信息检测
				// The check is plain string inequality, not a newer-than test: server "1.2.0"
				// against local "1.3.0" still shows the dialog. If getVersion returned null,
				// equals returns false and the dialog also appears.
				if (!updateAppInfo.data.version.equals(version)) {
					showAlertDialog();
				}
				break;
			default:
				break;
			}
		}
	};

	// 版本信息检测
	private void checkVersion() {
		// isConnected is read once in onCreate and not refreshed, so this reflects the state at
		// startup.
		if (isConnected) {
			RequestParams params = new RequestParams();
			// 获取系统的名称
			params.addHeader("osName", ToolsUtils.getString(this, "osName"));
			// 获取APP的名称
			params.addHeader("appName", ToolsUtils.getString(this, "appName"));
			// 获取UUID
			params.addHeader("uuid", ToolsUtils.getString(this, "uuid"));
			// 获取手机号码
			params.addHeader("mdn", ToolsUtils.getString(this, "mdn"));
			// 获取手机的品牌和型号
			params.addHeader("mobileType",
					ToolsUtils.getString(this, "mobileType"));
			params.addHeader("token", token);
			httpUtils.send(HttpRequest.HttpMethod.GET, "https://api.server.example/futeplus/user/upgrade", params,
					new RequestCallBack<String>() {
						// 请求成功runUI线程
						public void onSuccess(ResponseInfo<String> responseInfo) {
							Log.w("TAG", "成功result = " + responseInfo.result);
							try {
								analysis(responseInfo.result);
							} catch (JsonSyntaxException e) {
								// 返回的不是JSON(如代理的错误页), 按请求失败处理
								onFailure(new HttpException(e.toString(), e), e.getMessage());
							}
						}

						// 请求失败runUI线程
						public void onFailure(HttpException error, String msg) {
							ToolsUtils.showCenterTextMsg(MainActivity.this, "请检查您的网络连接-_-");
							Log.w("TAG", "更新信息请求失败");
						}
					});
		} else {
			ToolsUtils.showCenterTextMsg(MainActivity.this, "请检查您的网络连接-_-");
		}
	}

	// json解析
	private void analysis(String json) {
		Gson gson = new Gson();
		// Assigned before the handler message is sent, because handleMessage and showAlertDialog
		// read data.version, data.description and data.url from this field.
		updateAppInfo = gson.fromJson(json, UpdateAppInfoBean.class);
		/***********************************************************************/
		if (updateAppInfo.result.equals("0")) {
			Log.w("TAG", "网络version = " + updateAppInfo.data.version);
			handler.sendEmptyMessage(WHAT_REQUEST_SUCCESS);// 成功
		} else if (updateAppInfo.result.equals("1")) {
			Log.w("TAG", "服务器异常");
		} else if (updateAppInfo.result.equals("2")) {
			Log.w("TAG", "渠道不存在");
		}
	}

	// 弹出版本更新对话框
	private void showAlertDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.update_notification_title)
				.setMessage(updateAppInfo.data.description)
				.setPositiveButton(R.string.update_now,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent();
								// UpdateService receives the download address through the
								// "down_url" extra. The negative button has no listener, so it
								// only dismisses the dialog.
								intent.putExtra("down_url",
										updateAppInfo.data.url);
								intent.setClass(MainActivity.this,
										UpdateService.class);
								MainActivity.this.startService(intent);
							}
						}).setNegativeButton(R.string.update_after, null)
				.show();
	}

	// 网络请求
	private void requestNetWork(final int flag) {
		String url = null;
		RequestParams params = new RequestParams();
		// 获取系统的名称
		params.addHeader("osName", ToolsUtils.getString(this, "osName"));
		// 获取APP的名称
		params.addHeader("appName", ToolsUtils.getString(this, "appName"));
		// 获取UUID
		params.addHeader("uuid", ToolsUtils.getString(this, "uuid"));
		// 获取手机号码
		if (ToolsUtils.getString(this, "mdn") == null|| ToolsUtils.getString(this, "mdn").equals("")) {
			params.addHeader("mdn", ToolsUtils.getString(this, "uuid"));
		} else {
			params.addHeader("mdn", ToolsUtils.getString(this, "mdn"));
		}
		// 获取手机的品牌和型号
		params.addHeader("mobileType",
				ToolsUtils.getString(this, "mobileType"));
		params.addHeader("token", token);
		// The report branch parses the stored LAT and LON strings. The location listener checks
		// that both are non-empty before asking for this request.
		if (flag == xgpush) {
			String lon = ToolsUtils.getString(this, "LON");
			String lat = ToolsUtils.getString(this, "LAT");
			// bd_decrypt is passed latitude first and its result is read as latitude at index 0
			// and longitude at index 1; the query then puts lon before lat.
			double[] latlon = ToolsUtils.bd_decrypt(
					Double.parseDouble(lat),
					Double.parseDouble(lon));
			double latitude = latlon[0];
			double longitude = latlon[1];
			// For example, with battery 15 the URL ends in "&electricity=15".
			url = "https://api.server.example/futeplus/user/report?"
					+ "type=1" + "&lon=" + longitude + "&lat=" + latitude + "&electricity=" + battery;
			
		} else if (flag == login) {
			url = "https://api.server.example/futeplus/user/login";
		}
		Log.w("TAG", "url = " + url);
		httpUtils.send(HttpRequest.HttpMethod.GET, url, params,
				new RequestCallBack<String>() {
					// 请求成功runUI线程
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.w("TAG", "请求成功result= " + responseInfo.result);
						try {
							processData(responseInfo.result, flag);
						} catch (JsonSyntaxException e) {
							// 返回的不是JSON(如代理的错误页), 按请求失败处理
							onFailure(new HttpException(e.toString(), e), e.getMessage());
						}
					}

					// 请求失败runUI线程
					public void onFailure(HttpException error, String msg) {
						// 定位推送失败时, 下次定位再推送
						if (flag == xgpush) {
							isPush = false;
						}
					}
				});
	}

	// 处理数据
	private void processData(String result, int flag) {
		Gson gson = new Gson();
		// The flag chooses the bean: UserInfoBean for login and PushInfoBean for the location
		// report. A syntax error here reaches the caller's catch and is treated as a failed
		// request.
		if (flag == login) {
			UserInfoBean userInfoBean = gson.fromJson(result,
					UserInfoBean.class);
			if (userInfoBean.result.equals("0")) {
				// On success the server's uuid and user ID are stored under Login_Uuid and
				// Login_UserID for use by other screens.
				Log.w("TAG", "登录成功");
				// 获取uuid
				ToolsUtils.setString(this, "Login_Uuid",
						userInfoBean.data.uuid);
				// 后台返回用户ID
				ToolsUtils.setString(this, "Login_UserID",
						userInfoBean.data.id);
			} else if (userInfoBean.result.equals("1")) {
				Log.w("TAG", "设备ID为空");
			} else if (userInfoBean.result.equals("2")) {
				Log.w("TAG", "服务器异常");
			}
		} else if (flag == xgpush) {
			PushInfoBean pushInfoBean = gson.fromJson(result,
					PushInfoBean.class);
			if (pushInfoBean.result.equals("0")) {
				Log.w("TAG", "推送成功");
			}else
			{
				Log.w("TAG", "推送失败");
			}

		}
	}

	/**
	 * 定位监听, 电量低时把位置推送给后台
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null) {
				return;
			}
			// Direction is fixed at 100 degrees rather than taken from a sensor.
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(100).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			// Each fix overwrites the stored coordinates, so the report uses the latest position.
			ToolsUtils.setString(MainActivity.this, "LAT", String.valueOf(location.getLatitude()));
			ToolsUtils.setString(MainActivity.this, "LON", String.valueOf(location.getLongitude()));

			// 当经纬度不为空 且 电池电量不高于20 发起定位推送
			if (!ToolsUtils.getString(MainActivity.this, "LAT").equals("") && !ToolsUtils.getString(MainActivity.this, "LON").equals("") && battery <= 20) {
				// isPush is cleared only when the report fails, so at most one low-battery report is
				// sent while this activity lives, however many fixes arrive every 2 seconds.
				if(!isPush)
				{
					isPush = true;
					requestNetWork(xgpush);
				}
			}
			// Runs on the first fix only, since isFirstLoc is cleared straight away.
			if (isFirstLoc) {
				isFirstLoc = false;
				LatLng ll = new LatLng(location.getLatitude(),
						location.getLongitude());
				MapStatusUpdateFactory.newLatLng(ll);
			}

		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	// 获取软件版本信息
	private String getVersion() {
		String version = null;
		try {
			// 获取包管理者
			PackageManager packageManager = getPackageManager();
			// 获取包信息,传0默认拿基本信息 包名 版本名称
			PackageInfo packageInfo = packageManager.getPackageInfo(
					getPackageName(), 0);
			// On NameNotFoundException the method returns null, which later ends up in the appName
			// string as "null".
			version = packageInfo.versionName;
			return version;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	public String getApplicationName() {
		PackageManager packageManager = null;
		ApplicationInfo applicationInfo = null;
		try {
			packageManager = getPackageManager();
			applicationInfo = packageManager.getApplicationInfo(getPackageName(),
					0);
		} catch (PackageManager.NameNotFoundException e) {
			applicationInfo = null;
		}
		String applicationName = (String) packageManager
				.getApplicationLabel(applicationInfo);
		return applicationName;
	}

	/**
	 * 获取应用程序中设置的meta-data的属性值
	 * 
	 * @param key
	 * @return
	 */
	public String getAppMetaData(String key) {
		// An empty or null key returns null without querying the package manager.
		if (this == null || TextUtils.isEmpty(key)) {
			return null;
		}
		String resultData = null;
		try {
			PackageManager packageManager = getPackageManager();
			if (packageManager != null) {
				ApplicationInfo applicationInfo;
				applicationInfo = packageManager.getApplicationInfo(getPackageName(),
								PackageManager.GET_META_DATA);
				if (applicationInfo != null) {
					if (applicationInfo.metaData != null) {
							// Returns null when the manifest has no meta-data bundle or no entry
							// for the key.
							resultData = applicationInfo.metaData.getString(key);
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return resultData;
	}
	/**
	 * 获取唯一标识符
	 * 
	 * @return string
	 */
	private String getMyUUID() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// String concatenation turns a null ID into the text "null", so a missing ID still hashes
		// to a fixed value.
		String tmDevice = "" + tm.getDeviceId();
		String tmSerial = "" + tm.getSimSerialNumber();
		String androidId = ""
				+ android.provider.Settings.Secure.getString(
						getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);
		// The most significant bits are androidId's hash sign-extended to a long. The least
		// significant bits put tmDevice's hash in the upper 32 bits and OR in tmSerial's hash,
		// which is also sign-extended, so a negative serial hash sets all of the upper 32 bits.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice
				.hashCode() << 32) | tmSerial.hashCode());
		String uniqueId = deviceUuid.toString();
		Log.d("debug", "uuid=" + uniqueId);
		return uniqueId;
	}

	/**
	 * 获取手机号码
	 * 
	 * @return string
	 */
	private String getPhoneNumber() {
		String number = null;
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// getLine1Number may return null or an empty string when the SIM does not provide the
		// number.
		number = mTelephonyMgr.getLine1Number();

		return number;
	}

	private void initFragment() {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.replace(R.id.fl_leftmenue, new LeftmenuFragment(),
				LEFT_MENUT_TAG);
		transaction.replace(R.id.fl_main, new ContentFragment(), MAIN_FRAMENT_TAG);
		// commit schedules the transaction rather than running it at once; both replacements apply
		// together.
		transaction.commit();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// 返回键: 2s内按两次才退出
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isExit) {
				isExit = false;// 禁止连点
				Toast.makeText(this, "再按一次回到桌面", 2).show();
				// The delayed message 1 resets isExit after 2000 ms, so a second press after that
				// window only warns again.
				handler.sendEmptyMessageDelayed(1, 2000);// 2s内若没有第二次点击，只提示一次
			} else {
				return super.onKeyUp(keyCode, event);
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	public BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// getIntExtra falls back to 0 when the broadcast has no level.
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				battery = intent.getIntExtra("level", 0);
			}
		}
	};
}
