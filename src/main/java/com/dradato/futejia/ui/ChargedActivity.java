/*
 * Shows the end-of-charge summary screen: it reads the stored charge duration and starting battery
 * level, then fills the level, estimated use time, battery image and a comment line from
 * battery-change broadcasts. Every server call goes through requestScore, whose type code picks
 * the endpoint and later tells processData which bean to parse and what to update. On creation,
 * type 0 looks up the store that owns the charger named by the MacAddress extra and keeps its
 * storeId, and type 1 loads the user's points into the level bar. The share button captures the
 * screen and opens a share panel; a completed WeChat chat or Moments share reports back with type
 * 2 or 3 and the stored storeId. The store button opens the points mall in CreditActivity when the
 * user is bound, otherwise the login screen.
 */
package com.dradato.futejia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dradato.futejia.R;
import com.dradato.futejia.bean.CheckChangeInfoBean;
import com.dradato.futejia.bean.ShareBean;
import com.dradato.futejia.bean.UserScoreBean;
import com.dradato.futejia.utils.ScreenShot;
import com.dradato.futejia.utils.ToolsUtils;

import java.util.HashMap;

/**
 * 充满电后电量界面
 *
 */
public class ChargedActivity extends Activity implements View.OnClickListener {
	
	private TextView tv_title;
	private ImageView left_button;
	private ImageView right_button;
	private TextView tv_charged_dl;
	private ImageView iv_charged_dlt;
	private TextView tv_charged_kysj;
	private TextView tv_charged_lv1;
	private TextView tv_charged_lv2;
	private TextView tv_charged_lv3;
	private TextView tv_charged_lv4;
	private TextView tv_charged_cdjf;
	private ProgressBar pb_charged_level;
	private Button btn_changed_share;
	private Button btn_charged_stor;
	private TextView tv_charged_des;
	/**
	 * Bound/login flag from the ISBIND preference; re-read in onResume so that returning from
	 * LoginActivity changes what the store button does.
	 */
	private boolean isLogin;
	private String storeId;  //充电宝所属商户
	private HttpUtils httpUtils;
	/**
	 * Read once in onCreate, so every later request, including share reports, uses the
	 * connectivity state from when the screen opened.
	 */
	private boolean isConnected;
	/**
	 * Charger identifier from the launching Intent, sent as the uid query parameter of the type 0
	 * request.
	 */
	private String MacAddress;
	/**
	 * Request type codes for share reports; they must differ from 0 (charger info) and 1 (points),
	 * because requestScore and processData branch on them.
	 */
	private int Wechat = 2;
	private int WechatMoments = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charged);
		//读取登录状态和网络连接状态
		isLogin = ToolsUtils.getBoolean(this, "ISBIND");
		isConnected = ToolsUtils.checkNetworkIsConnected(this);
		httpUtils = new HttpUtils();
		MacAddress = getIntent().getStringExtra("MacAddress");
		// Fired before the views are looked up; its only effect is setting storeId, which no view
		// depends on.
		requestScore(0);
		
		left_button = (ImageView) findViewById(R.id.left_button);
		tv_title = (TextView) findViewById(R.id.tv_title);
		right_button = (ImageView) findViewById(R.id.right_button);
		//获取当前电量
		tv_charged_dl = (TextView) findViewById(R.id.tv_charged_dl);
		//根据电量显示不同的背景
		iv_charged_dlt = (ImageView) findViewById(R.id.iv_charged_dlt);
		//可用时间
		tv_charged_kysj = (TextView) findViewById(R.id.tv_charged_kysj);
		//等级文本
		tv_charged_lv1 = (TextView) findViewById(R.id.tv_charged_lv1);
		tv_charged_lv2 = (TextView) findViewById(R.id.tv_charged_lv2);
		tv_charged_lv3 = (TextView) findViewById(R.id.tv_charged_lv3);
		tv_charged_lv4 = (TextView) findViewById(R.id.tv_charged_lv4);
		//充电时长
		tv_charged_cdjf = (TextView) findViewById(R.id.tv_charged_cdjf);
		//等级进度
		pb_charged_level = (ProgressBar) findViewById(R.id.pb_charged_level);
		//去商家页面
		btn_charged_stor = (Button) findViewById(R.id.btn_charged_stor);
		//文本描述
		tv_charged_des = (TextView) findViewById(R.id.tv_charged_des);
		
		// Four levels of 100 units each; processData adds 100, 200 or 300 for levels already
		// passed, plus the percentage toward the next level.
		pb_charged_level.setMax(400);
		//获取充电时长
		String ChargeTime = ToolsUtils.getString(this, "ChargeTime");
		
		Integer.valueOf(ChargeTime);
		//本次充电时长
		tv_charged_cdjf.setText("本次充电时长: " + ChargeTime + "分钟");
	
		//注册广播接收者
		 IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
         // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
         // state right after registering and fills the views without waiting for a change.
         registerReceiver(batteryReceiver, intentFilter);
         //隐藏右侧按钮
         right_button.setVisibility(View.GONE);
         
         left_button.setOnClickListener(this);
         btn_charged_stor.setOnClickListener(this);
         left_button.setOnClickListener(this);
         tv_title.setText("充电完成");
         
         btn_changed_share = (Button) findViewById(R.id.btn_changed_share);
         btn_changed_share.setOnClickListener(this);
         
         // Runs after all views are bound, because its response writes to the progress bar and
         // level labels.
         requestScore(1);
	}
	
	/**
	 * Builds the shared identity headers, picks the URL from the type code (0 charger info, 1
	 * current points, Wechat or WechatMoments share report) and sends a GET; any other type leaves
	 * url null. When offline it only shows a toast and sends nothing.
	 */
	private void requestScore(final int type) {
		if(isConnected){
			
			RequestParams params = new RequestParams();
			params.addHeader("osName", ToolsUtils.getString(this, "osName"));
			params.addHeader("appName", ToolsUtils.getString(this, "appName"));
			params.addHeader("uuid", ToolsUtils.getString(this, "uuid"));
			// If no mdn is stored (null or empty), the uuid is sent as the mdn header instead.
			if(ToolsUtils.getString(this, "mdn")==null || ToolsUtils.getString(this, "mdn").equals("")){
				params.addHeader("mdn", ToolsUtils.getString(this, "uuid"));
			}else{
				params.addHeader("mdn", ToolsUtils.getString(this, "mdn"));
			}
			
			params.addHeader("mobileType", ToolsUtils.getString(this, "mobileType"));
			params.addHeader("token", ToolsUtils.getString(this, "XG_TOKEN"));
			String url = null;
			if(type == 0){
				url = "https://api.charging.example/app/" + "charger/info" + "?uid=" + MacAddress ;
			}else if(type == 1){
				url = "https://api.charging.example/app/" + "point/curPoint";
			}else if(type == Wechat){
				// storeId is only set after a successful type 0 response with data; until then it
				// is null, and string concatenation puts the text null into the query.
				url = "https://api.charging.example/app/" + "user/share" + "?appType=WechatSession&storeId=" + storeId ;
			}else if(type == WechatMoments){
				url = "https://api.charging.example/app/" + "user/share" + "?appType=WechatTimeline&storeId=" + storeId ;
			}
			Log.w("TAG",  "URL=" + url);
			
			httpUtils.send(HttpRequest.HttpMethod.GET, 
					url, 
					params,
				    new RequestCallBack<String>() {
				        @Override
				        public void onSuccess(ResponseInfo<String> responseInfo) {
				        	String result = responseInfo.result;
				        	Log.w("TAG",  "result = " + result);
				            try {
				            	// The callback keeps the request's type so processData knows which
				            	// bean to parse the body into.
				            	processData(result, type);
				            } catch (JsonSyntaxException e) {
				            	// 返回的不是JSON(如代理的错误页), 按请求失败处理
				            	onFailure(new HttpException(e.toString(), e), e.getMessage());
				            }
				        }
				
				        @Override
				        public void onFailure(HttpException error, String msg) {
				        	Log.w("TAG",  "更新信息请求失败");
				        }
			});
		}else{
			ToolsUtils.showCenterTextMsg(this, "请检查您的网络连接-_-");
		}
	}

	/**
	 * 处理Json数据
	 * @param result
	 * @param type
	 */
	private void processData(String result, int type) {
		// Parses the body by request type. Types 0 and 1 act only when the result field is "0";
		// any type other than 0 or 1 is treated as a share report and only logged.
		Gson gson = new Gson();
		
		if(type == 0){
			CheckChangeInfoBean checkChangeInfoBean = gson.fromJson(result, CheckChangeInfoBean.class);
			// A successful lookup with no data means the charger has no store, so storeId stays as
			// it was.
			if(checkChangeInfoBean.result.equals("0")){
				if(checkChangeInfoBean.data == null){
					Log.w("TAG",  "此充电宝还未分配到商户");
					return;
				}else{
					storeId = checkChangeInfoBean.data.storeId;
				}
				
			}
		}else if(type == 1){
			UserScoreBean userScoreBean = gson.fromJson(result, UserScoreBean.class);
			if(userScoreBean.result.equals("0")){
				Log.w("TAG",  "请求成功");
				//更新页面ui
				if(userScoreBean.data.nextLevel == 2){
					// Integer maths: with point 30 and target 60 toward level 2, 30*100/60 = 50,
					// plus 100 gives 150 of 400. A target of 0 throws ArithmeticException, which
					// the JsonSyntaxException catch does not handle. A nextLevel outside 2–4
					// leaves the bar and labels unchanged.
					int pro = userScoreBean.data.point * 100 / userScoreBean.data.target + 100;
					pb_charged_level.setProgress(pro);
					// The label of the level just reached turns green, so nextLevel 2 colours lv1.
					tv_charged_lv1.setTextColor(getResources().getColor(R.color.charged_text_green));
				}else if(userScoreBean.data.nextLevel == 3){
					int pro = userScoreBean.data.point * 100 / userScoreBean.data.target + 200;
					pb_charged_level.setProgress(pro);
					tv_charged_lv2.setTextColor(getResources().getColor(R.color.charged_text_green));
				}else if(userScoreBean.data.nextLevel == 4){
					int pro = userScoreBean.data.point * 100 / userScoreBean.data.target + 300;
					pb_charged_level.setProgress(pro);
					tv_charged_lv3.setTextColor(getResources().getColor(R.color.charged_text_green));
				}
				
				
			}
		}else{
			ShareBean shareBean = gson.fromJson(result, ShareBean.class);
			if(shareBean.result.equals("0")){
				Log.w("TAG",  "分享成功");
			}else{
				Log.w("TAG",  "分享失败");
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		// The back and share buttons are hidden around ScreenShot.shoot and shown again before the
		// share panel opens.
		case R.id.btn_changed_share:
			//截屏
			left_button.setVisibility(View.GONE);
			btn_changed_share.setVisibility(View.GONE);
			ScreenShot.shoot(this);
			left_button.setVisibility(View.VISIBLE);
			btn_changed_share.setVisibility(View.VISIBLE);
			showShare();
			break;
		case R.id.btn_charged_stor:
			goToShop();
			break;

		default:
			break;
		}
		
	}

	/**
	 * When bound, opens the points mall page for the stored mdn with green and white bar colours
	 * and installs a static callback on CreditActivity. Otherwise it opens LoginActivity with a
	 * slide-up animation; onResume then re-reads the bound flag.
	 */
	private void goToShop() {
		if(isLogin){
			String mdn = ToolsUtils.getString(this, "mdn");
			Intent intent = new Intent();
			intent.setClass(this, CreditActivity.class);
			intent.putExtra("navColor", "#4CB648");
			intent.putExtra("titleColor", "#ffffff");
			intent.putExtra("url", "https://api.charging.example/app/" + "point/index?mdn=" + mdn);
			startActivity(intent);
			//设置积分商城回调
			CreditActivity.creditsListener=new CreditActivity.CreditsListener() {
				// Each callback only displays what the page sent, in a dialog or toast; the dialog
				// buttons have null listeners, so they just close it.
				@Override
				public void onShareClick(WebView webView, String shareUrl, String shareThumbnail, String shareTitle,
						String shareSubtitle) {
					new AlertDialog.Builder(webView.getContext()).setTitle("分享信息")
							.setItems(
									new String[] { "标题：" + shareTitle, "副标题：" + shareSubtitle,
											"缩略图地址：" + shareThumbnail, "链接：" + shareUrl }, null)
							.setNegativeButton("确定", null).show();
				}

				@Override
				public void onLoginClick(WebView webView, String currentUrl) {
					new AlertDialog.Builder(webView.getContext()).setTitle("跳转登录").setMessage("跳转到登录页面？")
							.setPositiveButton("是", null).setNegativeButton("否", null).show();
				}

				public void onCopyCode(WebView webView, String code) {
					new AlertDialog.Builder(webView.getContext()).setTitle("复制券码").setMessage("已复制，券码为：" + code)
							.setPositiveButton("是", null).setNegativeButton("否", null).show();
				}

				public void onLocalRefresh(WebView mWebView, String credits) {
					Toast.makeText(ChargedActivity.this, "触发本地刷新积分：" + credits, Toast.LENGTH_SHORT).show();
				}
			};
		}else{
			startActivity(new Intent(this, LoginActivity.class));
			overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
		}
	}
	
	/**
	 * For each battery broadcast it compares the current level with the level saved at charge
	 * start, shows a message based on the gain, and maps the level to a use-time text and one of
	 * ten images in 10-point bands.
	 */
	public BroadcastReceiver batteryReceiver = new BroadcastReceiver(){  
        @Override  
        public void onReceive(Context context, Intent intent) { 
            //判断它是否是为电量变化的Broadcast Action  
            if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)){  
                //获取当前电量  
                int level = intent.getIntExtra("level", 0);
                // Keeps the latest level in the battery field.
                ChargedActivity.this.battery = level;
                //与开始充电时电量的差值
                float chargeBattery = ToolsUtils.getFloat(ChargedActivity.this, "ChargeBattery");
                // Example: start 35.0 and level 80 give a gain of 45, which selects the 30–50
                // message. A negative gain matches no branch, and the previous text stays.
                float gained = level - chargeBattery;
                if(gained >= 0 && gained < 10){
                	tv_charged_des.setText("还没有开始,已经要结束,再充10分钟够热一杯牛奶");
                }else if(gained >= 10 && gained < 30){
                	tv_charged_des.setText("一般一般,充入的能量够台灯工作8分钟");
                }else if(gained >= 30 && gained < 50){
                	tv_charged_des.setText("多充10分钟,生活真轻松,充入的能量可以煮熟两颗鸡蛋");
                }else if(gained >= 50 && gained < 70){
                	tv_charged_des.setText("信心指数爆棚,充入的能量够电动牙刷用半年");
                }else if(gained >= 70){
                	tv_charged_des.setText("真是逆转乾坤,充入的能量够石英表工作30年");
                }      
               
                // The level extra is shown as-is with a percent sign, defaulting to 0 when absent.
                tv_charged_dl.setText(level + "%");
                // Bands are closed on the upper edge: 50 falls in 45 < level <= 55, giving "10小时"
                // and chargedfive. Levels 0–5 and 6–15 share the first image, and any level above
                // 95 gets the last one.
                if(level >= 0 && level <= 5){
                	tv_charged_kysj.setText("0.5小时");
                	iv_charged_dlt.setImageResource(R.drawable.chargedone);
                }else if(level > 5 && level <= 15){
                	tv_charged_kysj.setText("1小时");
                	iv_charged_dlt.setImageResource(R.drawable.chargedone);
                }else if(level > 15 && level <= 25){
                	tv_charged_kysj.setText("4小时");
                	iv_charged_dlt.setImageResource(R.drawable.chargedtwo);
                }else if(level > 25 && level <= 35){
                	tv_charged_kysj.setText("6小时");
                	iv_charged_dlt.setImageResource(R.drawable.chargedthree);
                }else if(level > 35 && level <= 45){
                	tv_charged_kysj.setText("8小时");
                	iv_charged_dlt.setImageResource(R.drawable.chargedfour);
                }else if(level > 45 && level <= 55){
                	tv_charged_kysj.setText("10小时");
                	iv_charged_dlt.setImageResource(R.drawable.chargedfive);
                }else if(level > 55 && level <= 65){
                	tv_charged_kysj.setText("12小时");
                	iv_charged_dlt.setImageResource(R.drawable.chargedsix);
                }else if(level > 65 && level <= 75){
                	tv_charged_kysj.setText("14小时");
                	iv_charged_dlt.setImageResource(R.drawable.chargedseven);
                }else if(level > 75 && level <= 85){
                	tv_charged_kysj.setText("16小时");
                	iv_charged_dlt.setImageResource(R.drawable.chargedeight);
                }else if(level > 85 && level <= 95){
                	iv_charged_dlt.setImageResource(R.drawable.chargednine);
                	tv_charged_kysj.setText("18小时");
                }else if(level > 95){
                	iv_charged_dlt.setImageResource(R.drawable.chargedten);
                	tv_charged_kysj.setText("20小时");
                }
            }  
        }
		
    };
    
    /**
     * Latest battery level, written by batteryReceiver.
     */
    protected int battery;
    
    /**
     * Initialises ShareSDK and opens the one-key share panel with SSO disabled and the image at
     * sdcard/share.png.
     */
    private void showShare() {
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		// 分享截屏图片
		oks.setImagePath("sdcard/share.png");
		oks.setCallback(new PlatformActionListener() {
			
			@Override
			public void onError(Platform arg0, int arg1, Throwable arg2) {
			}
			
			@Override
			public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
				// Only the WeChat chat and Moments platforms report a share to the server; errors,
				// cancellations and other platforms do nothing.
				if ("Wechat".equals(plat.getName())) {
					requestScore(Wechat);
				}else if("WechatMoments".equals(plat.getName())){
					requestScore(WechatMoments);
				}
			}
			
			@Override
			public void onCancel(Platform arg0, int arg1) {
			}
		});
		oks.show(this);
	}

	 @Override
	 public void onResume() {
	    super.onResume();
	    // Re-reads the bound flag so a login finished in another activity takes effect here.
	    isLogin = ToolsUtils.getBoolean(this, "ISBIND");
	 }
	 
	 @Override
		public void onDestroy() {
			super.onDestroy();
			// Undoes the registration made in onCreate; without it the destroyed activity would
			// still hold a registered receiver.
			if(batteryReceiver != null){
				unregisterReceiver(batteryReceiver);
			}
		}
}
