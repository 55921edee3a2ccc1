/*
 * Runs the start screen: a Baidu map that follows the device and shows nearby stores as markers, a
 * pageable store list that can replace the map, and buttons for the side menu, a free-WiFi screen
 * and a Bluetooth-gated QR scan. initView wires the views and starts a LocationClient whose
 * listener saves fixes as "LAT"/"LON" strings through ToolsUtils and, once a fix and a connection
 * exist, calls requestNetWork, whose JSON processData turns into markers. The list path is
 * requestNetWorkNear then processDataNear, reading the same stored coordinates, with pageNo, data
 * and mAdapter shared by refresh, load-more and row taps. Both request paths send the same
 * identity headers and treat a body Gson cannot parse like a failed request.
 */
package com.dradato.futejia.fragment;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMapClickListener;
import com.baidu.mapapi.map.BaiduMap.OnMarkerClickListener;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.InfoWindow.OnInfoWindowClickListener;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationConfiguration.LocationMode;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.dradato.futejia.R;
import com.dradato.futejia.adapter.NearByStoreAdapter;
import com.dradato.futejia.bean.NearByStoreBean;
import com.dradato.futejia.ui.FreeWifiActivity;
import com.dradato.futejia.ui.MainActivity;
import com.dradato.futejia.ui.StoreDetailActivity;
import com.dradato.futejia.utils.ToolsUtils;
import com.dradato.futejia.view.XListView;
import com.dradato.futejia.view.XListView.IXListViewListener;
import com.zijunlin.Zxing.Demo.CaptureActivity;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * The lifecycle overrides and the location listener use mMapView, mBaiduMap and mLocClient, which
 * only initView creates, so initView must run before any of them.
 */
public class ContentFragment extends BaseFragment implements OnClickListener,IXListViewListener {
	// 起始页
	private ImageView iv_content_left;
	private ImageView iv_content_right;
	private TextView tv_content;
	private Button btn_main_start;
	private ImageView iv_content_near;
	private XListView lv_serch_store;// 搜索加载更多
	private RelativeLayout rl_content_map;
	private RelativeLayout rl_content_shoplist;
	private NearByStoreAdapter mAdapter;
	/**
	 * True while the store list is showing and the map is hidden; each tap on iv_content_near
	 * flips it.
	 */
	private boolean isShopList;
	/**
	 * Static and public, so every ContentFragment shares one adapter; getDefaultAdapter gives null
	 * on hardware without Bluetooth, and the scan button checks for that.
	 */
	public static BluetoothAdapter btAda;// 蓝牙适配器
	/**
	 * Inflated once in initView and reused for every marker's info window; each marker tap
	 * overwrites its image, name and distance views.
	 */
	private View popView;
	private ImageView iv_serch_ts;// 搜索... 
	private ProgressBar pb_serch;
	private HttpUtils httpUtils;
	private BitmapFactory.Options decodingOptions;
	private boolean isConnected;
	private boolean isrequest;
	private ImageView popup_store_img;
	public boolean isNetwork = true;

	@SuppressWarnings("deprecation")
	@Override
	public View initView() {
		// Being offline here only shows a message; the views, map and location client are still
		// set up, and each request checks the connection again itself.
		isConnected = ToolsUtils.checkNetworkIsConnected(activity);// 判定网络状态
		if (!isConnected) {
			ToolsUtils.showCenterTextMsg(activity, "请检查您的网络连接-_-");
		}
		// One HttpUtils instance serves both the marker request and the list requests, so the
		// cache expiry set in requestNetWork also applies to later list calls.
		httpUtils = new HttpUtils();
		View view = View.inflate(activity, R.layout.content_fragment, null);
		popView = View.inflate(activity, R.layout.layout_poup, null);
		iv_content_left = (ImageView) view.findViewById(R.id.iv_content_left);
		tv_content = (TextView) view.findViewById(R.id.tv_content);
		iv_content_right = (ImageView) view.findViewById(R.id.iv_content_right);
		iv_content_near = (ImageView) view.findViewById(R.id.iv_content_near);
		btn_main_start = (Button) view.findViewById(R.id.btn_main_start);
		rl_content_map = (RelativeLayout) view.findViewById(R.id.rl_content_map);
		rl_content_shoplist = (RelativeLayout) view.findViewById(R.id.rl_content_shoplist);
		iv_serch_ts = (ImageView) view.findViewById(R.id.iv_serch_ts);
		lv_serch_store = (XListView) view
				.findViewById(R.id.lv_serch_store);
		// Pull-down reaches onRefresh (page 0) and pull-up reaches onLoadMore (next page) through
		// the listener set on the next line.
		lv_serch_store.setPullLoadEnable(true);
		lv_serch_store.setPullRefreshEnable(true);
		lv_serch_store.setXListViewListener(this);
		pb_serch = (ProgressBar) view.findViewById(R.id.pb_serch);
		// Row positions index into the field data, which processDataNear replaces on a first page
		// and extends on later pages, so the index lines up with the rows the adapter shows.
		lv_serch_store.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
					// 列表有头部，位置减一
					NearByStoreBean.Data data2 = data.get(position-1);
					Log.w("TAG", "data2 = "+data2.toString());
					// The store id and distance reach StoreDetailActivity through ToolsUtils
					// storage rather than Intent extras, so both must be written before
					// startActivity.
					ToolsUtils.setString(activity, "storeId", data2.storeId);
					ToolsUtils.setFloat(activity, "Distance", data2.distance);
					startActivity(new Intent(activity,StoreDetailActivity.class));
					activity.overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}
		});
		btn_main_start.setOnClickListener(this);
		iv_content_left.setOnClickListener(this);
		iv_content_right.setOnClickListener(this);
		iv_content_near.setOnClickListener(this);
		tv_content.setText(R.string.content_title);
		btAda = BluetoothAdapter.getDefaultAdapter();
		/*
		 * 
		 * 	地图
		 * 
		 */
		// 初始化map控件
		requestLocButton = (ImageView) view.findViewById(R.id.iv_near_map_loc);
		mMapView = (MapView) view.findViewById(R.id.bmapView);
		mMapView.showZoomControls(false);// 隐藏缩放控件
		mBaiduMap = mMapView.getMap();
		// Tapping empty map closes any open store info window; POI taps return false, so they are
		// not consumed.
		mBaiduMap.setOnMapClickListener(new OnMapClickListener() {
			@Override
			public boolean onMapPoiClick(MapPoi arg0) {
				return false;
			}
			@Override
			public void onMapClick(LatLng arg0) {
				mBaiduMap.hideInfoWindow();
			}
		});
		// 设置指南针不显示
		mUiSettings = mBaiduMap.getUiSettings();
		mUiSettings.setCompassEnabled(false);
		// 移除地图的第二个子控件
		mMapView.removeViewAt(1);
		// 开启定位图层
		mBaiduMap.setMyLocationEnabled(true);
		// 跟随方向
		mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(LocationMode.FOLLOWING, true, mCurrentMarker));
		// 普通模式
		mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(LocationMode.NORMAL, true, mCurrentMarker));
		// The location button applies the same FOLLOWING-then-NORMAL pair as initView; the later
		// call replaces the earlier one, leaving NORMAL mode.
		OnClickListener btnClickListener = new OnClickListener() {
			public void onClick(View v) {
				mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(LocationMode.FOLLOWING, true, mCurrentMarker));
				mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(LocationMode.NORMAL, true, mCurrentMarker));
			}
		};
		requestLocButton.setOnClickListener(btnClickListener);
		// 定位初始化
		mLocClient = new LocationClient(activity);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// A scan span of 2000 asks for repeated fixes every 2000 ms instead of a single one; each
		// arrives at MyLocationListenner.onReceiveLocation.
		option.setScanSpan(2000);
		mLocClient.setLocOption(option);
		// Started here and again in onResume; StartSM and stopLocation stop it.
		mLocClient.start();
		// Zoom 14 holds only until the first fix, which re-zooms relative to the map's maximum
		// level.
		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(14.0f);
		mBaiduMap.setMapStatus(msu);
		return view;
	}
	private InfoWindow mInfoWindow;
	LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();
	BitmapDescriptor mCurrentMarker;
	MapView mMapView;
	BaiduMap mBaiduMap;
	ImageView requestLocButton;
	/**
	 * One icon shared by every store marker; stopLocation recycles it, so no marker can be built
	 * from it after onDestroy.
	 */
	BitmapDescriptor bd = BitmapDescriptorFactory.fromResource(R.drawable.lbs_icon);
	/**
	 * Cleared by the first fix, so the camera animates to the user only once per fragment
	 * instance.
	 */
	boolean isFirstLoc = true;// 是否首次定位
	private UiSettings mUiSettings;
	/**
	 * Dispatches on the view id for the four views registered in initView; any other id matches no
	 * case and does nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_content_left:
			// The cast assumes the hosting activity is MainActivity, which provides the sliding
			// menu.
			MainActivity mainActivity = (MainActivity) activity;
			mainActivity.getSlidingMenu().toggle();// 切换左侧的状态：开变成关，关变成开
			break;
		case R.id.iv_content_right:
			startActivity(new Intent(activity, FreeWifiActivity.class));
			break;
		case R.id.btn_main_start:
			// 判定版本 
			int androidSDKVersion = ToolsUtils.getAndroidSDKVersion();
			Log.w("TAG", "androidSDKVersion = "+androidSDKVersion);
			// Android 4.3, the minimum named in the message below.
			if(androidSDKVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2){
				// 开启二维码扫描 
				if (btAda != null) {
					// state 获取蓝牙的当前状态
					if (btAda.getState() == BluetoothAdapter.STATE_OFF) {
						// Off asks first, and the dialog's positive button enables Bluetooth and
						// opens the scanner; on scans at once; the turning-on and turning-off
						// states match neither branch, so the tap does nothing.
						new AlertDialog.Builder(activity)
								.setTitle(R.string.open_bluethooth_title)
								.setMessage(R.string.open_bluethooth_msg)
								.setPositiveButton(R.string.open_bluethooth,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// 开启蓝牙
												btAda.enable();
												// 开启扫一扫
												StartSM();
											}
										})
								.setNegativeButton(R.string.not_open_bluethooth, null)
								.show();
					} else if (btAda.getState() == BluetoothAdapter.STATE_ON) {
						// 开启扫一扫
						StartSM();
					}
				} else {
					// Reached only when getDefaultAdapter returned null.
					Toast.makeText(activity, "本机没有蓝牙设备,您暂时无法使用此功能", 2).show();
				}
			}else{
				// Shown below API 18, with the installed release string put into the text.
				Toast.makeText(activity, "您的操作系统为"+Build.VERSION.RELEASE+"，伏特加仅支持4.3以上的设备，请您升级系统后重试", 4).show();
			}
			break;
		case R.id.iv_content_near:
			// First tap loads page 0 of nearby stores and swaps the map for the list; the next tap
			// swaps back without clearing the list, so its rows stay until a refresh.
			if (!isShopList) {
				// 搜网络
				requestNetWorkNear(0);
				// 显示ListView,隐藏Map 
				rl_content_map.setVisibility(View.GONE);
				rl_content_shoplist.setVisibility(View.VISIBLE);
				// 改换图标
				iv_content_near.setImageResource(R.drawable.mapbpttom);
				isShopList = true;
			} else {
				// 显示Map,隐藏Listview 
				rl_content_map.setVisibility(View.VISIBLE);
				rl_content_shoplist.setVisibility(View.GONE);
				// 改换图标
				iv_content_near.setImageResource(R.drawable.listbottom);
				isShopList = false;
			}
			break;
		}
	}
	
	/**
	 * 进入二维码扫描界面
	 */
	private void StartSM(){
		// Location updates are stopped while the scanner is open; onResume starts the client again
		// on return.
		startActivity(new Intent(activity,CaptureActivity.class));
		activity.overridePendingTransition(R.anim.left_in, R.anim.right_out);
		mLocClient.stop();
	}
	
	
	@Override
	public void onPause() {
		// Only the MapView is paused here; the location client keeps running until StartSM or
		// stopLocation stops it.
		mMapView.onPause();
		super.onPause();
	}
	@Override
	public void onResume() {
		// Restarts the client that StartSM may have stopped before the scanner opened.
		mLocClient.start();
		mMapView.onResume();
		super.onResume();
		// isDisable is a stored flag; clearing it before the dialog means the prompt shows once
		// for each time the flag is set.
		boolean isDisable = ToolsUtils.getBoolean(activity, "isDisable");
		if(isDisable){
			// 重置标记
			ToolsUtils.setBoolean(activity, "isDisable", false);
			new AlertDialog.Builder(activity)
			.setTitle("需要重启蓝牙")
			.setMessage("请重启蓝牙,再扫描充电宝二维码")
			.setPositiveButton("重启蓝牙",
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {
							// 开启蓝牙
							btAda.enable();
							// 开启扫一扫
							StartSM();
						}
					})
			.setNegativeButton(R.string.not_open_bluethooth, null)
			.show();
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// After stopLocation mMapView is null, which makes any late location callback return
		// early.
		stopLocation();
	}
	/**
	 * Tears down in order: stops fixes so no callback touches the map, disables the location
	 * layer, destroys the MapView, then frees the marker icon.
	 */
	public void stopLocation() {
		mLocClient.stop();
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		mMapView = null;
		bd.recycle();
	}
	
	/*
	 * 发送网络请求
	 */
	private void requestNetWork() {
		isConnected = ToolsUtils.checkNetworkIsConnected(activity);
		if(isConnected){
		// The expiry stays on the shared httpUtils, so it also governs the list requests sent
		// later.
		httpUtils.configCurrentHttpCacheExpiry(2000);
		RequestParams params = new RequestParams();
		
		// Identity headers come from values kept in ToolsUtils storage; requestNetWorkNear builds
		// the identical set.
		params.addHeader("osName",
				ToolsUtils.getString(activity, "osName"));// 操作系统名称
		params.addHeader("appName",
				ToolsUtils.getString(activity, "appName"));// APP名称
		params.addHeader("uuid",
				ToolsUtils.getString(activity, "uuid"));
		// A null or empty mdn falls back to the uuid, so an mdn header is added on both branches.
		if (ToolsUtils.getString(activity, "mdn") != null
				&& !ToolsUtils.getString(activity, "mdn").equals("")) {
			params.addHeader("mdn",
					ToolsUtils.getString(activity, "mdn"));
		} else {
			params.addHeader("mdn",
					ToolsUtils.getString(activity, "uuid"));// 没有mdn时用uuid代替
		}
		// 机器型号
		params.addHeader("mobileType",
				ToolsUtils.getString(activity, "mobileType"));
		params.addHeader("token",
				ToolsUtils.getString(activity, "XG_TOKEN"));// 推送
		// The only caller checks that LAT and LON are non-empty first, so parseDouble has text to
		// read; the stored values pass through bd_decrypt before being sent.
		String lat = ToolsUtils.getString(activity, "LAT");
		String lon = ToolsUtils.getString(activity, "LON");
		double[] bd_decrypt = ToolsUtils.bd_decrypt(Double.parseDouble(lat), Double.parseDouble(lon));
		double latitude = bd_decrypt[0];
		double longitude = bd_decrypt[1];
		// Same endpoint as the list request but with page 0 and limit=0; the response feeds map
		// markers, not the list.
		String url ="https://api.powerbank.example/app/store/aroundStoreList?pageNo=0&lon="+longitude+"&lat="+latitude+"&limit=0";
		Log.w("TAG", "url = "+url);
		httpUtils.send(HttpMethod.GET, url, params,new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				// 下次定位时重新请求
				isrequest = false;
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				Log.w("TAG", "result = " + arg0.result);
				try {
					processData(arg0.result);
				} catch (JsonSyntaxException e) {
					// 返回的不是JSON(如代理的错误页), 按请求失败处理
					onFailure(new HttpException(e.toString(), e), e.getMessage());
				}
			}
		});
		}else{
			 ToolsUtils.showCenterTextMsg(activity, "请检查您的网络连接-_-");
			 }
	}
	/**
	 * Handles each fix: saves it as LAT/LON strings, may start the marker request, moves the
	 * my-location dot and, on the first fix only, animates the camera.
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// map view 销毁后不在处理新接收的位置
			if (location == null || mMapView == null)
				return;
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(100).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			// Saved before the request check below, so requestNetWork and later list requests read
			// this fix's coordinates.
			ToolsUtils.setString(activity, "LAT", String.valueOf(location.getLatitude()));
			ToolsUtils.setString(activity, "LON", String.valueOf(location.getLongitude()));
			// Fixes arrive every 2000 ms, so isrequest makes only the first usable fix with a
			// connection load the map markers; a failed request clears it for the next fix.
			if(!ToolsUtils.getString(activity, "LAT").equals("") &&!ToolsUtils.getString(activity, "LON").equals("") && !isrequest
					&& ToolsUtils.checkNetworkIsConnected(activity)){
				isrequest = true;
				// 请求网络
				requestNetWork();
			}
			mBaiduMap.setMyLocationData(locData);
			if (isFirstLoc) {
				isFirstLoc = false;
				LatLng ll = new LatLng(location.getLatitude(),
						location.getLongitude());

				// The target zoom is six levels below the map's maximum, e.g. a maximum of 21
				// gives 15.
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(ll,
						mBaiduMap.getMaxZoomLevel() - 6);
				mBaiduMap.animateMapStatus(u);
			}
		}
		/**
		 * Empty; POI results are not used here.
		 */
		public void onReceivePoi(BDLocation poiLocation) {
		}

	}
	/**
	 * Last page requested by load-more: incremented before each load-more request, rolled back
	 * when that request fails and reset to 0 when a first page loads.
	 */
	private int pageNo = 0;// 默认从0开始
	/**
	 * page 0 asks for a fresh list (processDataNear type 1) and any higher page appends (type 2);
	 * server responses, failures and a missing fix all end in onLoad to stop the pull indicators.
	 */
	private void requestNetWorkNear(final int page) {
		isConnected = ToolsUtils.checkNetworkIsConnected(activity);
		if(isConnected){
		RequestParams params = new RequestParams();
		params.addHeader("osName",
				ToolsUtils.getString(activity, "osName"));// 操作系统名称
		params.addHeader("appName",
				ToolsUtils.getString(activity, "appName"));// APP名称
		params.addHeader("uuid",
				ToolsUtils.getString(activity, "uuid"));
		if (ToolsUtils.getString(activity, "mdn") != null
				&& !ToolsUtils.getString(activity, "mdn").equals(""))
			params.addHeader("mdn", ToolsUtils.getString(activity, "mdn"));
		else
			params.addHeader("mdn", ToolsUtils.getString(activity, "uuid"));// 没有mdn时用uuid代替
		// 机器型号
		params.addHeader("mobileType",ToolsUtils.getString(activity, "mobileType"));
		params.addHeader("token", ToolsUtils.getString(activity, "XG_TOKEN"));// 推送
		// 地理信息
		String lat = ToolsUtils.getString(activity, "LAT");
		String lon = ToolsUtils.getString(activity, "LON");
		// Without a stored fix the request is skipped and the pull indicators are stopped, so the
		// list does not stay in a loading state.
		if (lat.equals("") || lon.equals("")) {
			// 还没有定位结果
			ToolsUtils.showCenterTextMsg(activity, "正在定位,请稍后重试");
			onLoad();
			return;
		}
		double[] bd_decrypt = ToolsUtils.bd_decrypt(Double.parseDouble(lat), Double.parseDouble(lon));
		double latitude = bd_decrypt[0];
		double longitude = bd_decrypt[1];
		// Ten stores per page; e.g. the first load-more after a fresh list sends pageNo=1.
		String url ="https://api.powerbank.example/app/store/aroundStoreList?pageNo="+page+"&lon="+longitude+"&lat="+latitude+"&limit=10";
		Log.w("TAG", "url = "+url);
		httpUtils.send(HttpMethod.GET, url, params,new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				// 加载更多的时候失败
				if (page > 0)
					pageNo--;// 重来
				// 显示结束
				onLoad();
				Log.w("TAG", "更新信息请求失败");
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				Log.w("TAG", "result = " + arg0.result);
				try {
					if(page == 0)
					processDataNear(arg0.result,1);// 第一次显示
					else
					processDataNear(arg0.result,2);// 追加
				} catch (JsonSyntaxException e) {
					// 返回的不是JSON(如代理的错误页), 按请求失败处理
					onFailure(new HttpException(e.toString(), e), e.getMessage());
				}
				onLoad();
			}
		});
		}else{
			ToolsUtils.showCenterTextMsg(activity, "请检查您的网络连接-_-");
		}
	}
	
	/**
	 * Gson errors are not caught here and reach the caller; a result of "0" counts as success.
	 * Type 1 replaces the list and adapter, type 2 appends to data and refreshes the existing
	 * adapter.
	 */
	private void processDataNear(String result,int resultType) {
		Gson gson = new Gson();
		NearByStoreBean nearByStoreBean = gson.fromJson(result,
				NearByStoreBean.class);

		if(nearByStoreBean.result.equals("0")){
			// 隐藏进度条
			pb_serch.setVisibility(View.GONE);
			if(resultType == 1){
			if (nearByStoreBean.data != null) {
				if (nearByStoreBean.data.size() > 0) {
					// 显示
					lv_serch_store.setVisibility(View.VISIBLE);
					iv_serch_ts.setVisibility(View.GONE);
					Log.w("TAG", "nearByStoreBean = "+nearByStoreBean.data.size());
					// The old list is emptied, then data points at the new list that the new
					// adapter wraps, so later appends reach the adapter through that same object.
					data.clear();
					data = nearByStoreBean.data;
					 mAdapter = 	new NearByStoreAdapter(activity, data);
					 lv_serch_store.setAdapter(mAdapter);
					 // 设置初始位置
					 pageNo = 0;
				} else {
					// 隐藏
					lv_serch_store.setVisibility(View.GONE);
					// An empty first page hides the list and shows the iv_serch_ts view in its
					// place.
					iv_serch_ts.setVisibility(View.VISIBLE);
				}
			}
			}else  if(resultType == 2){
				if (nearByStoreBean.data != null) {
					if (nearByStoreBean.data.size() > 0) {
						// 显示
						lv_serch_store.setVisibility(View.VISIBLE);
						iv_serch_ts.setVisibility(View.GONE);
						Log.w("TAG", "nearByStoreBean = "+nearByStoreBean.data.size());
						// Appends into the list object the adapter already holds, so
						// notifyDataSetChanged is enough to show the new rows.
						data.addAll(nearByStoreBean.data);
						 if(mAdapter != null){
							 mAdapter.notifyDataSetChanged();
						 }
						 
					} else {
						// An empty page on load-more, like a null one below, keeps the list
						// visible and only reports that nothing more came.
						ToolsUtils.showTextMsg(activity, "没有更多数据了");
						lv_serch_store.setVisibility(View.VISIBLE);
						iv_serch_ts.setVisibility(View.GONE);
					}
				}else{
					ToolsUtils.showTextMsg(activity, "没有更多数据了");
					lv_serch_store.setVisibility(View.VISIBLE);
					iv_serch_ts.setVisibility(View.GONE);
				}
			}
		}else{
			// Any result other than "0" counts as a server error and leaves the current list
			// untouched.
			Log.w("TAG", "服务器异常");
			ToolsUtils.showCenterTextMsg(activity, "服务器异常,请稍后重试");
			// 隐藏进度条
			pb_serch.setVisibility(View.GONE);
		}
	}

/*
 * 	附近model
 */
	private void processData(String result) {
		// Builds map markers from the marker request's JSON; the store count is saved as
		// NearBatterySize whenever data is present, including a count of zero.
		Gson gson = new Gson();
		final NearByStoreBean nearByStoreBean = gson.fromJson(result, NearByStoreBean.class);
		// 保存附近站点
		if(nearByStoreBean.data != null){
		ToolsUtils.setFloat(activity, "NearBatterySize", nearByStoreBean.data.size());// 保存
		}
		if(nearByStoreBean.data != null && nearByStoreBean.data.size()>0) {
		
		// markerCount is a field, not a local, and it is not reset after the loop.
		while (markerCount<nearByStoreBean.data.size()){
			 double latitude = nearByStoreBean.data.get(markerCount).lat;
			 double longitude = nearByStoreBean.data.get(markerCount).lon;
			// Incoming coordinates pass through ToolsUtils.bd_encrypt before placement, while
			// outgoing ones pass through bd_decrypt.
			double[] bd_encrypt = ToolsUtils.bd_encrypt(latitude,longitude);
			latitude =bd_encrypt[0];
			longitude =bd_encrypt[1];
			LatLng ll = new LatLng(latitude,longitude);
			OverlayOptions oo = new MarkerOptions().position(ll).icon(bd)
					.zIndex(9).draggable(true);
			// 在地图生成一个mark图
			mMarker = (Marker) (mBaiduMap.addOverlay(oo));
			// markers holds markers in creation order so a tapped marker can be matched back to a
			// store by index.
			markers.add(mMarker);
			markerCount++;
		}
		// Replaces any earlier marker listener; the closure captures this response's
		// nearByStoreBean, so taps look stores up in the newest marker response.
		mBaiduMap.setOnMarkerClickListener(new OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(final Marker marker) {
				// Linear scan comparing the tapped marker by identity with markers.get(j); the
				// matching j selects the store from data. Returning true consumes the tap.
				for(int j = 0;j<nearByStoreBean.data.size();j++){
				
					 // popup_store_img has to be assigned before loadImg, which displays into that
					 // field.
					 popup_store_img = (ImageView) popView
							.findViewById(R.id.popup_store_img);
					TextView popup_store_name = (TextView) popView
							.findViewById(R.id.popup_store_name);
					TextView popup_store_distance = (TextView) popView
							.findViewById(R.id.popup_store_distance);
					
					if(marker == markers.get(j)){
						final int	clickId = j;
					// 加载图片
					loadImg(nearByStoreBean.data.get(j).logoImg);
					Log.w("TAG", "logoImg = "+nearByStoreBean.data.get(j).logoImg);
					// 显示名称
					popup_store_name
							.setText(nearByStoreBean.data.get(j).fullName);
					// Distances of 1000 or more are divided by 1000 and rounded half-up to whole
					// kilometres; smaller ones round to whole metres, e.g. 850 shows as 距您850m.
					if (nearByStoreBean.data.get(j).distance >= 1000) {
						popup_store_distance.setText("距您"
								+ new BigDecimal(
										nearByStoreBean.data.get(j).distance / 1000)
										.setScale(0, BigDecimal.ROUND_HALF_UP)
								+ "km");
					} else {
						popup_store_distance.setText("距您"
								+ new BigDecimal(
										nearByStoreBean.data.get(j).distance)
										.setScale(0, BigDecimal.ROUND_HALF_UP)
								+ "m");
					}
					// clickId is a final copy of j so the info-window listener opens the store
					// that was tapped, the same way a list row tap does.
					OnInfoWindowClickListener listener = new OnInfoWindowClickListener() {
						@Override
						public void onInfoWindowClick() {
							// 进入详情页
							ToolsUtils.setString(activity,
									"storeId",
									nearByStoreBean.data.get(
											clickId).storeId);
							ToolsUtils.setFloat(activity,
									"Distance",
									nearByStoreBean.data.get(
											clickId).distance);
							startActivity(new Intent(activity, StoreDetailActivity.class));
							activity.overridePendingTransition(R.anim.left_in, R.anim.right_out);
						}
					};
					LatLng ll = marker.getPosition();
					// fromView captures popView after the name and distance texts were set above;
					// the window is anchored at the tapped marker's position.
					mInfoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(popView),ll,-47, listener);
					mBaiduMap.showInfoWindow(mInfoWindow);
					}
				}
				return true;
			}
		});
		}else{// 附近无场
			// Reached when data is null or empty; neither markers nor a marker listener are added.
			ToolsUtils.showCenterTextMsg(activity, "您附近暂无充电宝哦,我们正在努力覆盖中!!!");

		}
	}
	/**
	 * Rows of the store list; the adapter and row taps both read it, and processDataNear replaces
	 * or extends it.
	 */
	private ArrayList<NearByStoreBean.Data> data = new ArrayList<NearByStoreBean.Data>();// 附近站点数据

	/**
	 * Shows purl in popup_store_img with the store placeholder while loading, for an empty URL and
	 * on failure; images are cached in memory and on disk and decoded as RGB_565.
	 */
	private void loadImg(String purl) {
			decodingOptions = new BitmapFactory.Options();
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.storelistimg)
					.showImageForEmptyUri(R.drawable.storelistimg).showImageOnFail(R.drawable.storelistimg)
					.cacheInMemory(true).cacheOnDisc(true)
					.considerExifParams(true)
					.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.decodingOptions(decodingOptions).resetViewBeforeLoading(true)
					.build();
			ImageLoader.getInstance().displayImage(purl, popup_store_img, options);
	}
	
	/**
	 * Kept parallel to the order stores were placed; markerCount counts how many have been added.
	 */
	private ArrayList<Marker> markers = new ArrayList<Marker>();
	private Marker mMarker;
	private int markerCount = 0;// 标示
	/**
	 * Pull-down always restarts from page 0; a successful first page also resets pageNo.
	 */
	@Override
	public void onRefresh() {
		// 刷新
		requestNetWorkNear(0);
	}
	/**
	 * Pre-increment: with pageNo at 0 the request is for page 1.
	 */
	@Override
	public void onLoadMore() {
		// 请求更多
		requestNetWorkNear(++pageNo);
	}
	
	/**
	 * 结束刷新和加载更多
	 */
	private void onLoad() {
		// Called after list responses, failures and a missing fix so neither pull indicator keeps
		// spinning; the refresh time label becomes 刚刚.
		lv_serch_store.stopRefresh();
		lv_serch_store.stopLoadMore();
		lv_serch_store.setRefreshTime("刚刚");
	}
}
