/*
 * Shows the details of one store, whose id is read from the app's stored values under "storeId".
 * onCreate binds the views, hides the content behind a progress bar and calls requestNetWork,
 * which sends a GET with device headers and passes the body to processData. processData parses it
 * into StoreDetailBean, keeps the address, coordinates and photo list in fields for gotoMap and
 * the photo click, then fills the views and shows the content. Touches not taken by a child view
 * go to onTouchEvent, where a fast rightward swipe, measured with a VelocityTracker kept across
 * events, closes the screen with a slide animation.
 */
package com.dradato.futejia.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.dradato.futejia.R;
import com.dradato.futejia.bean.StoreDetailBean;
import com.dradato.futejia.utils.ToolsUtils;

import java.math.BigDecimal;

/**
 * 商户详细信息之主activity
 */
public class StoreDetailActivity extends Activity implements View.OnClickListener {
	
	/**地图应用包名*/
	private static String BDPackageName = "com.baidu.BaiduMap";
	private static String GGPackageName = "com.google.android.maps";
	private static String GDPackageName = "com.autonavi.minimap";
	private static String TXPackageName = "apis.map.qq.com";
	/**返回按钮*/
	private ImageView left_button;
	/**标题*/
	private TextView tv_title;
	/**右侧菜单*/
	private ImageView right_button;
	/**网络状态*/
	private boolean isConnected;
	/**商户环境照片*/
	private ImageView iv_store_detail;
	/**商户借还情况:可用个数*/
	private TextView tv_store_detail_battery_count;
	/**商户是否提供wifi*/
	private LinearLayout ll_store_detail_iswifi;
	/**商户消费情况*/
	private TextView tv_store_detail_consumption;
	/**商户营业时间*/
	private TextView tv_store_detail_time;
	/**商户地址*/
	private TextView tv_store_detail_address;
	/**商户联系电话*/
	private TextView tv_store_detail_phone;
	/**去商户按钮*/
	private Button btn_store_detail_goshop;
	/**当前距离商户的距离*/
	private TextView tv_store_detail_diatance;
	/**图片解析选项*/
	private BitmapFactory.Options decodingOptions;
	/**进度条*/
	private ProgressBar pb_store_detail;
	/**数据获取完成区域，获取完成后显示*/
	private LinearLayout ll_store_detail;
	/**商户详细地址*/
	private String address;
	/**纬度*/
	private double lat;
	/**经度*/
	private double lon;
	/**商户环境照片数组*/
	private String [] enviImg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_detail);
		//获取网络状态
		isConnected = ToolsUtils.checkNetworkIsConnected(this);
		//初始化控件
		left_button = (ImageView) findViewById(R.id.left_button);
		tv_title = (TextView) findViewById(R.id.tv_title);
		// The title shows this loading text until processData replaces it with the store's full
		// name.
		tv_title.setText("加载中...");
		right_button = (ImageView) findViewById(R.id.right_button);
		iv_store_detail = (ImageView) findViewById(R.id.iv_store_detail);
		tv_store_detail_battery_count = (TextView) findViewById(R.id.tv_store_detail_battery_count);
		ll_store_detail_iswifi = (LinearLayout) findViewById(R.id.ll_store_detail_iswifi);
		tv_store_detail_consumption = (TextView) findViewById(R.id.tv_store_detail_consumption);
		tv_store_detail_time = (TextView) findViewById(R.id.tv_store_detail_time);
		tv_store_detail_address = (TextView) findViewById(R.id.tv_store_detail_address);
		tv_store_detail_phone = (TextView) findViewById(R.id.tv_store_detail_phone);
		btn_store_detail_goshop = (Button) findViewById(R.id.btn_store_detail_goshop);
		tv_store_detail_diatance = (TextView) findViewById(R.id.tv_store_detail_diatance);
		pb_store_detail = (ProgressBar) findViewById(R.id.pb_store_detail);
		ll_store_detail = (LinearLayout) findViewById(R.id.ll_store_detail);
		//首先隐藏所有控件，直到数据获取完成
		pb_store_detail.setVisibility(View.VISIBLE);
		// The content stays hidden unless processData gets result "0"; after a failed request, or
		// any other result code, the progress bar keeps showing.
		ll_store_detail.setVisibility(View.GONE);
		//不用右侧菜单
		right_button.setVisibility(View.GONE);
		//注册点击事件
		left_button.setOnClickListener(this);
		btn_store_detail_goshop.setOnClickListener(this);
		iv_store_detail.setOnClickListener(this);
		//发送请求
		requestNetWork();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.iv_store_detail:
			// enviImg is null until processData finds a non-empty photo string, and it can be an
			// empty array after splitting, so both branches give the same hint.
			if(null != enviImg){
				if(enviImg.length > 0){
					//图片浏览
					imageBrower(0, enviImg);
				}else{
					ToolsUtils.showCenterTextMsg(this, "此商户暂时未上传环境照片哦");
				}
			}else{
				ToolsUtils.showCenterTextMsg(this, "此商户暂时未上传环境照片哦");
			}
			break;
		case R.id.btn_store_detail_goshop:
			//此处进行地图导航操作
			gotoMap();
			break;
		default:
			break;
		}		
	}
	/**
	 * 导航到地图，根据经纬度导航
	 * @return void
	 */
	private void gotoMap() {
		  // lat and lon stay 0.0 and address stays null until a response is parsed, so tapping the
		  // button before that builds "geo:0.0,0.0?q=null". The address is encoded for the query.
		  Uri mUri = Uri.parse("geo:"+lat+","+lon+"?q="+Uri.encode(address));   
		  Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);
		  startActivity(mIntent);
	}
	
	/**
	 * 打开图板显示环境照片
	 * @param position	图片的索引
	 * @param urls 图片的URL
	 * @return void
	 */
	private void imageBrower(int position, String[] urls) {
		// The receiving activity reads the whole URL array and the start index under these exact
		// extra keys; here the index is always 0.
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		startActivity(intent);
	}

	/**
	 * 请求商户详细信息
	 * @return void
	 */
	private void requestNetWork() {
		// isConnected is read once in onCreate, and this method is only called from onCreate, so
		// connecting later does not trigger a new request on this screen.
		if(isConnected){//网络状态正常
			//设置缓存时间
			HttpUtils httpUtils = new HttpUtils();
			// Sets how long, in milliseconds, a cached GET response may be reused.
			httpUtils.configCurrentHttpCacheExpiry(2000);  
			//得到参数
			RequestParams params = new RequestParams();
			params.addHeader("osName", ToolsUtils.getString(this, "osName"));
			params.addHeader("appName", ToolsUtils.getString(this, "appName"));
			params.addHeader("uuid", ToolsUtils.getString(this, "uuid"));
			// With no stored mdn, or an empty one, the uuid is sent in its place; for example uuid
			// "abc" and mdn "" give the header mdn "abc".
			if(ToolsUtils.getString(this, "mdn") == null || ToolsUtils.getString(this, "mdn").equals("")){
				params.addHeader("mdn",ToolsUtils.getString(this, "uuid"));
			}else{
				params.addHeader("mdn", ToolsUtils.getString(this, "mdn"));
			}
			params.addHeader("mobileType", ToolsUtils.getString(this, "mobileType"));
			params.addHeader("token", ToolsUtils.getString(this, "XG_TOKEN"));
			// The store id comes from the same stored values as the headers, not from the Intent,
			// and is appended to the URL without encoding.
			String storeId = ToolsUtils.getString(this, "storeId");
			//组合URL
			String url = "https://api.store-app.example/app/store/detail?storeId=" + storeId;
			Log.w("TAG", "URL=" + url);
			//请求获取商户详细信息
			httpUtils.send(HttpRequest.HttpMethod.GET, 
					url,
					params , 
					new RequestCallBack<String>() {   
				
				@Override  
				public void onSuccess(ResponseInfo<String> responseInfo) {
					Log.w("TAG", "商户详细信息请求成功result=" + responseInfo.result);
					try {
						// Only JsonSyntaxException is caught here; calling onFailure directly runs
						// the same network check a transport failure would.
						processData(responseInfo.result);
					} catch (JsonSyntaxException e) {
						// 返回的不是JSON(如代理的错误页), 按请求失败处理
						onFailure(new HttpException(e.toString(), e), e.getMessage());
					}
				}
				
				@Override
				public void onFailure(HttpException error, String msg) {
					//检查网络
					ToolsUtils.checkNetwork(StoreDetailActivity.this);
					Log.w("TAG", "更新信息请求失败");
				}					
			});	
		}else{
			ToolsUtils.showCenterTextMsg(this, "请检查您的网络连接-_-");
		}
	}
	
	/**
	 * 解析数据并显示
	 * @param result 解析的json数据
	 * @return void
	 */
	private void processData(String result) {	
		//解析数据
		Gson gson = new Gson();
		// Gson fills StoreDetailBean by matching JSON field names.
		StoreDetailBean storeDetailBean = gson.fromJson(result, StoreDetailBean.class);
		// These fields are set before the result code is checked, so navigation uses them even
		// when result is not "0", if the answer has data.
		if (storeDetailBean.data != null) {
			address = storeDetailBean.data.address;
			lat = storeDetailBean.data.lat;
			lon = storeDetailBean.data.lon;
		}
		// "0" is the success code; any other value only logs, and the views stay as onCreate left
		// them.
		if(storeDetailBean.result.equals("0")){
			//解析照片
			if(null != storeDetailBean.data.enviImg && !storeDetailBean.data.enviImg.equals("")){
				// The photo URLs come as one ";"-separated string, e.g. "a.jpg;b.jpg" gives
				// ["a.jpg","b.jpg"]; the first goes into the header image and the whole array goes
				// to the pager on tap.
				enviImg = storeDetailBean.data.enviImg.split(";");
				for(int i = 0; i < enviImg.length; i++){
					Log.w("TAG", "enviImg = " + enviImg[i]);
				}
				//显示主界面照片
				loadUserImg(enviImg[0]);
			}		
			//完成显示主界面
			pb_store_detail.setVisibility(View.GONE);
			ll_store_detail.setVisibility(View.VISIBLE);
			//标题
			tv_title.setText(storeDetailBean.data.fullName);
			//得到缓存距离
			float Distance = ToolsUtils.getFloat(this, "Distance");
			if(Distance >= 1000){
				tv_store_detail_diatance.setText("(距您" + new BigDecimal(Distance / 1000).setScale(0, BigDecimal.ROUND_HALF_UP) + "km)");
			}else{
				tv_store_detail_diatance.setText("(距您" + new BigDecimal(Distance).setScale(0, BigDecimal.ROUND_HALF_UP) + "m)");
			}
			//借还情况
			tv_store_detail_battery_count.setText("可用充电宝个数:"+storeDetailBean.data.pbAvaliableNo + "个");
			
			//是否提供无线网
			if(storeDetailBean.data.wifiEnable.equals("Y")){
				ll_store_detail_iswifi.setVisibility(View.VISIBLE);
			}else{
				ll_store_detail_iswifi.setVisibility(View.GONE);
			}
			//消费情况
			tv_store_detail_consumption.setText("人均消费"+storeDetailBean.data.consumption + "元");
			//营业时间
			tv_store_detail_time.setText("营业时间:" + storeDetailBean.data.businessTime);
			//地址
			tv_store_detail_address.setText("地址 :" + storeDetailBean.data.address);
			//联系电话
			tv_store_detail_phone.setText("电话:" + storeDetailBean.data.servicePhone);	
		}else{
			Log.w("TAG","请求失败");
		}
	}

	/**
	 * 加载商户环境照片
	 * @param headImg 图片URL
	 */
	private void loadUserImg(String headImg) {
		// A new decoding options object is made on each call and kept in the field.
		decodingOptions = new BitmapFactory.Options();
		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.defaultdetail)
			.showImageForEmptyUri(R.drawable.defaultdetail)
			.showImageOnFail(R.drawable.defaultdetail)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.considerExifParams(true)
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.bitmapConfig(Bitmap.Config.RGB_565)  //设置为RGB565比起默认的ARGB_8888要节省大量内存
			.decodingOptions(decodingOptions)     //设置图片的解码配置
			.resetViewBeforeLoading(true)         //设置图片在下载前是否重置，复位
			
			.displayer(new FadeInBitmapDisplayer(100))  //是否图片加载好后渐入的动画时间
			
			.build();
		// ImageLoader must have been initialized with a configuration before displayImage is
		// called; until the image loads, or if it fails, the placeholder drawable is shown.
		ImageLoader.getInstance().displayImage(headImg,iv_store_detail,options);
	}
	
	/**
	 * 检测手指滑动
	 */
	private static final int XSPEED_MIN = 200;   
	private static final int XDISTANCE_MIN = 150; 
	private float xDown; 
	private float xMove; 
	private VelocityTracker mVelocityTracker; 
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event is added to the tracker first, so the speed read on MOVE includes the
		// current position.
		createVelocityTracker(event);
		switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN: 
	            xDown = event.getRawX();
	        break;
	        case MotionEvent.ACTION_MOVE://滑动中
	        	xMove = event.getRawX();
	            //活动的距离
	            int distanceX = (int)(xMove - xDown); 
	            //获取顺时速度 
	            int xSpeed = getScrollVelocity(); 
	            if(distanceX > XDISTANCE_MIN && xSpeed > XSPEED_MIN){   
	            	finish();
	            	recycleVelocityTracker();
	            	// overridePendingTransition must come right after finish for this exit
	            	// animation to replace the default one.
	            	overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right); 
	            }
	        break;
	        case MotionEvent.ACTION_UP: 
	        case MotionEvent.ACTION_CANCEL:
	         // Recycled on UP, on CANCEL and when a swipe closes the screen. The next event
	         // obtains a fresh tracker through createVelocityTracker.
	         recycleVelocityTracker(); 
	        break;   
		}
		return true;
	}
	
	/**
	 * 创建VelocityTracker对象，并将触摸content界面的滑动事件加入到VelocityTracker当中。
	 * @param event
	 * @return void
	 */
	private void createVelocityTracker(MotionEvent event) { 
		// A tracker is obtained lazily, so the first event after a recycle starts a new one.
		if (mVelocityTracker == null) {   
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event); 
	}
	
	/**
	 * 回收VelocityTracker对象。
	 * @return void
	 */
	private void recycleVelocityTracker() {
		mVelocityTracker.recycle(); 
		mVelocityTracker = null; 
	}
	
	/**
	 * 获取手指在content界面滑动的速度。
	 * @return 滑动速度，以每秒钟移动了多少像素值为单位。
	 */
	private int getScrollVelocity() { 
		// 1000 makes getXVelocity return pixels per second, which matches the units of XSPEED_MIN.
		mVelocityTracker.computeCurrentVelocity(1000);
		int velocity = (int) mVelocityTracker.getXVelocity();
		return Math.abs(velocity); 
	} 
}
