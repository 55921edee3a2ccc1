/*
 * Builds the side menu: it shows the logged-in user's masked phone number, level badge and point
 * total, and routes menu taps to the matching screens. On each init() call the stored "ISBIND"
 * flag decides whether a user-detail GET request is sent. The response is parsed with Gson on
 * success, and the views are switched from the login button to the user details. The cached
 * isLogin flag and mdn are shared by init() and onClick. Every entry except "about" redirects to
 * the login screen with a slide-up animation when the user is not logged in.
 */
package com.dradato.futejia.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.dradato.futejia.bean.UserInfoBean;
import com.dradato.futejia.ui.AboutFuTeJiaActivity;
import com.dradato.futejia.ui.CreditActivity;
import com.dradato.futejia.ui.LoginActivity;
import com.dradato.futejia.ui.UserAdviceActivity;
import com.dradato.futejia.ui.UserInfoActivity;
import com.dradato.futejia.utils.ToolsUtils;

public class LeftmenuFragment extends BaseFragment implements View.OnClickListener{
		

	private RelativeLayout rl_left_frag_recommend;
	private RelativeLayout rl_left_frag_jf;
	private RelativeLayout rl_left_frag_advice;
	private RelativeLayout rl_left_frag_about;
	private Button btn_left_login;
	private ImageView iv_leftmenu_userimg;
	private BitmapFactory.Options decodingOptions;
	private LinearLayout ll_left_frag_login;
	private TextView tv_left_phone;
	private TextView tv_left_point;
	private TextView tv_left_lv;
	private TextView tv_left_zjf;
	private ImageView iv_left_level;
	
	private HttpUtils httpUtils;
	/**
	 * Phone number read from storage in init() and later appended to the points-page URL; the
	 * request header reads storage again instead of using this field.
	 */
	private String mdn;
	/**
	 * Copy of the stored "ISBIND" flag, refreshed on every init() call, that onClick checks before
	 * opening most screens.
	 */
	private boolean isLogin;
	@Override
	public View initView() {
		
		// One HttpUtils instance is created per initView call and reused by every requestNetWork
		// call.
		httpUtils = new HttpUtils();
		View view = View.inflate(activity, R.layout.left_fragment, null);
		rl_left_frag_recommend = (RelativeLayout) view.findViewById(R.id.rl_left_frag_recommend);
		rl_left_frag_jf = (RelativeLayout) view.findViewById(R.id.rl_left_frag_jf);
		rl_left_frag_advice = (RelativeLayout) view.findViewById(R.id.rl_left_frag_advice);
		rl_left_frag_about = (RelativeLayout) view.findViewById(R.id.rl_left_frag_about);
		iv_leftmenu_userimg = (ImageView) view.findViewById(R.id.iv_leftmenu_userimg);
		ll_left_frag_login = (LinearLayout) view.findViewById(R.id.ll_left_frag_login);
		tv_left_phone = (TextView) view.findViewById(R.id.tv_left_phone);
		tv_left_point = (TextView) view.findViewById(R.id.tv_left_point);
		iv_left_level = (ImageView) view.findViewById(R.id.iv_left_level);
		tv_left_lv = (TextView) view.findViewById(R.id.tv_left_lv);
		tv_left_zjf = (TextView) view.findViewById(R.id.tv_left_zjf);
		btn_left_login = (Button) view.findViewById(R.id.btn_left_login);
		//加载本地存储的用户信息
		init();
		
		// All six clickable views share this fragment as listener, and onClick tells them apart by
		// view id.
		btn_left_login.setOnClickListener(this);
		rl_left_frag_recommend.setOnClickListener(this);
		rl_left_frag_jf.setOnClickListener(this);
		rl_left_frag_advice.setOnClickListener(this);
		rl_left_frag_about.setOnClickListener(this);
		ll_left_frag_login.setOnClickListener(this);
		
		return view;
	}

	
	
	/**
	 * 加载本地存储的用户信息
	 */
	private void init() {
		//判断当前是否已经登录
		isLogin = ToolsUtils.getBoolean(activity,"ISBIND");
		if(isLogin){
			mdn = ToolsUtils.getString(activity,"mdn");
			//若已经登陆则向服务器发送请求获取用户信息
			requestNetWork();
			
		}
	}

	/**
	 * 请求网络获取用户信息
	 */
	private void requestNetWork() {
		RequestParams p = new RequestParams();
		p.addHeader("osName", ToolsUtils.getString(activity, "osName"));
		p.addHeader("appName", ToolsUtils.getString(activity, "appName"));
		p.addHeader("uuid", ToolsUtils.getString(activity, "uuid"));
		// When no phone number is stored (null or empty), the device uuid is sent in the "mdn"
		// header instead.
		if (ToolsUtils.getString(activity, "mdn") == null
				|| ToolsUtils.getString(activity, "mdn").equals("")) {
			p.addHeader("mdn", ToolsUtils.getString(activity, "uuid"));

		} else {
			p.addHeader("mdn", ToolsUtils.getString(activity, "mdn"));
		}
		p.addHeader("mobileType", ToolsUtils.getString(activity,
				"mobileType"));
		// The push token is stored under the key "XG_TOKEN" but is sent as the "token" header.
		p.addHeader("token", ToolsUtils.getString(activity, "XG_TOKEN"));

		// 发送请求
		// RequestCallBack<String>泛型是代表你请求成功后，你需要什么样的返回值，你可以选择String,也可以选择JSON
		httpUtils.send(HttpRequest.HttpMethod.GET, "https://api.sample-vendor.example/app/user/detail", p,
				new RequestCallBack<String>() {
					// 响应成功的方法(请求成功)
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.w("TAG", "请求成功"
								+ "result= " + responseInfo.result);
						 // 解析请求成功返回的用户信息数据
						try {
							// A body that Gson cannot parse throws JsonSyntaxException, which is
							// caught and handed to onFailure like a network error.
							processData(responseInfo.result);
						} catch (JsonSyntaxException e) {
							// 返回的不是JSON(如代理的错误页), 按请求失败处理
							onFailure(new HttpException(e.toString(), e), e.getMessage());
						}
					}

					// 响应失败的方法
					@Override
					public void onFailure(HttpException error, String msg) {
					}
				});
	}

	/**
	 * 解析用户信息
	 * @param result
	 */
	private void processData(String result) {
		        Gson gson = new Gson();
				UserInfoBean userInfoBean = gson.fromJson(result, UserInfoBean.class); // 返回用户信息实体类对象
				// Only a result code of "0" updates the views; any other code is logged and leaves
				// the menu unchanged.
				if (userInfoBean.result.equals("0")) {
					Log.w("TAG", "请求成功");
					btn_left_login.setVisibility(View.GONE);
					tv_left_phone.setVisibility(View.VISIBLE);
					iv_left_level.setVisibility(View.VISIBLE);
					tv_left_lv.setVisibility(View.VISIBLE);
					tv_left_zjf.setVisibility(View.VISIBLE);
					// 根据等级设置背景状态等信息
					switch (userInfoBean.data.level) {
					// Levels 1 to 4 each set a badge, level text and avatar; any other level
					// leaves those views as they were, though they have already been made visible
					// above.
					case 1:
						iv_left_level.setBackgroundResource(R.drawable.leftlvone);
						tv_left_lv.setText("1");
						iv_leftmenu_userimg.setImageResource(R.drawable.headimglevelone);
						break;
					case 2:
						iv_left_level.setBackgroundResource(R.drawable.lefttwo);
						tv_left_lv.setText("2");
						iv_leftmenu_userimg.setImageResource(R.drawable.headimgleveltwo);
						break;
					case 3:
						iv_left_level.setBackgroundResource(R.drawable.leftthree);
						tv_left_lv.setText("3");
						iv_leftmenu_userimg.setImageResource(R.drawable.headimglevelthree);
						break;
					case 4:
						iv_left_level.setBackgroundResource(R.drawable.leftfour);
						tv_left_lv.setText("4");
						iv_leftmenu_userimg.setImageResource(R.drawable.headimglevelfour);
						break;
					default:
						break;
					}
					// Keeps the first three characters and everything from index 7 on, hiding four
					// characters, e.g. "abcdefghijk" becomes "abc****hijk".
					tv_left_phone.setText(userInfoBean.data.mdn
							.substring(0, 3)
							+ "****"
							+ userInfoBean.data.mdn.substring(7,
									userInfoBean.data.mdn.length()));
					tv_left_point.setText("总积分:");
					// The point total is shown with the unit suffix "伏特" appended.
					tv_left_zjf.setText(userInfoBean.data.point+"伏特");

				} else {
					// 请求失败
					Log.w("TAG", "请求失败");
				}
	}



	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Tapping the user area opens the profile when logged in, and otherwise opens login.
		case R.id.ll_left_frag_login:
			if (isLogin) {
				activity.startActivity(new Intent(activity,UserInfoActivity.class));
			} else {
				activity.startActivity(new Intent(activity,LoginActivity.class));
				activity.overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
			}
			break;
		// This button is hidden once user details load, so it is only tappable while logged out.
		case R.id.btn_left_login:
			activity.startActivity(new Intent(activity,LoginActivity.class));
			activity.overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
			break;
		case R.id.rl_left_frag_jf:
			if (isLogin) {
				// 进入web展示页面
				Intent intent = new Intent();
                // CreditActivity receives the nav bar colour, title colour and page URL as extras.
                intent.setClass(activity,CreditActivity.class);
                intent.putExtra("navColor","#4CB648");
                intent.putExtra("titleColor","#ffffff");
                // Uses the mdn field captured by the last init() call, so the page is opened for
                // that stored number.
                intent.putExtra("url", "https://api.sample-vendor.example/app/point/index?mdn="+mdn);
                startActivity(intent);
              //监听积分页面回调
            CreditActivity.creditsListener = new CreditActivity.CreditsListener() {
        		
        		
        		// These callbacks are set on a static field of CreditActivity, so each tap on this
        		// row replaces the previous listener for every points page.
        		@Override
        		public void onShareClick(WebView mWebView, String shareUrl, String thumbnail,
        				String title, String subTitle) {
        			
        					new AlertDialog.Builder(mWebView.getContext())
        							.setTitle("分享信息")
        							.setItems(new String[] { "标题：" + title, "副标题：" + subTitle ,"缩略图地址：" + thumbnail,"链接：" + shareUrl}, null)
        							.setNegativeButton("确定", null).show();
        		}
        		@Override
        		public void onLoginClick(WebView mWebView, String jumpUrl) {
                			// Both buttons have null listeners, so either one just closes the
                			// dialog and no login screen is opened.
                			new AlertDialog.Builder(mWebView.getContext())
                					.setTitle("跳转登录")
                					.setMessage("跳转到登录页面？")
                					.setPositiveButton("是", null)
                					.setNegativeButton("否", null).show();
        		}
        		public void onCopyCode(WebView mWebView, String code) {
        			new AlertDialog.Builder(mWebView.getContext())
						.setTitle("复制券码")
						.setMessage("已复制，券码为：" + code)
						.setPositiveButton("是", null)
						.setNegativeButton("否", null).show();
        	    }
        		//本地刷新积分回调
        		public void onLocalRefresh(WebView mWebView, String credits) {
        			// The refreshed credits are only shown in a toast; the menu's point text is
        			// not updated here.
        			Toast.makeText(activity, "触发本地刷新积分："+credits, Toast.LENGTH_SHORT).show();
        		}
        	};
			} else {
				activity.startActivity(new Intent(activity,LoginActivity.class));
				activity.overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
			}
			break;
		case R.id.rl_left_frag_recommend:
			if (isLogin) {
				showShare();
			} else {
				activity.startActivity(new Intent(activity,LoginActivity.class));
				activity.overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
			}
			break;
		case R.id.rl_left_frag_advice:
			if (isLogin) {
				activity.startActivity(new Intent(activity,UserAdviceActivity.class));
			} else {
				activity.startActivity(new Intent(activity,LoginActivity.class));
				activity.overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
			}
			break;
		case R.id.rl_left_frag_about:
				// This is the only entry opened without checking the login flag.
				activity.startActivity(new Intent(activity,AboutFuTeJiaActivity.class));
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Shares a promotional link whose userID parameter comes from the stored "Login_UserID" value;
	 * ShareSDK is initialised before the OnekeyShare dialog is built.
	 */
	private void showShare() {
		String UserID = ToolsUtils.getString(activity, "Login_UserID");
		ShareSDK.initSDK(activity);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();

		// title标题，印象笔记、邮箱、信息、微信、人人网和QQ空间使用
		oks.setTitle("火爆的充电神器");
		// text是分享文本，所有平台都需要这个字段
		oks.setImageUrl("http://imgs.sample-vendor.example/logo.png");
		oks.setText("充电神器,你值得拥有!!!");
		// url仅在微信（包括好友和朋友圈）中使用
		oks.setUrl("https://m.sample-vendor.example/gift.html?userID="+UserID);

		// 启动分享GUI
		oks.show(activity);
	}

	@Override
	public void onResume() {
		// Re-running init() when the fragment resumes re-reads the login flag and requests fresh
		// user data, so a login or point change made elsewhere shows up on return.
		super.onResume();
		//更新用户信息(积分,头像等)
		init();
	}
	
	
}
