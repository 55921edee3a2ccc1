/*
 * Login screen that takes a phone number and an SMS verification code, asks the server to send the
 * code and then binds the device to that number over HTTP. Tapping the code label checks the
 * number, starts a 60-second countdown and sends request type 0. The login action checks both
 * fields and sends request type 1 with the code in the query. processData parses each JSON reply
 * with Gson and turns its result string into a message. The handler, RunThread and the time field
 * share the countdown state, which a failed code request or onDestroy clears.
 */
package com.dradato.futejia.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dradato.futejia.R;
import com.dradato.futejia.bean.BindInfoBean;
import com.dradato.futejia.bean.VerificationCodeBean;
import com.dradato.futejia.utils.ToolsUtils;

/**
 * 登录界面
 */
public class LoginActivity extends Activity implements View.OnClickListener {

	private ImageView left_button, right_button;

	private TextView tv_title;

	/**
	 * Horizontal slide animations built by initAnimation; each moves the view by a multiple of its
	 * own width and leaves the vertical position at 0.
	 */
	private TranslateAnimation ta_left_in, ta_left_out, ta_right_in, ta_right_out;

	private EditText et_login_userPhone, et_login_verifyNumber;
	private TextView tv_login_yzm;
	/**
	 * Read in onCreate and read again before every request, so the later value is the one that
	 * counts.
	 */
	private boolean isConnected;
	private HttpUtils httpUtils;
	/**
	 * The trimmed code typed by the user; login sets it before requestNetWork(1) reads it to build
	 * the bind URL.
	 */
	private String checkNumber;
	/**
	 * Seconds left in the countdown. RunThread decrements before it displays, so a fresh countdown
	 * shows 59 first; the value returns to 60 when it reaches 0 or a code request fails.
	 */
	private int time = 60;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// 判断的是否有网络连接
		isConnected = ToolsUtils.checkNetworkIsConnected(LoginActivity.this);
		// One HttpUtils instance serves both the send-code and bind requests.
		httpUtils = new HttpUtils();

		// 找到ID
		left_button = (ImageView) findViewById(R.id.left_button);
		tv_title = (TextView) findViewById(R.id.tv_title);
		right_button = (ImageView) findViewById(R.id.right_button);
		et_login_userPhone = (EditText) findViewById(R.id.et_login_userPhone);
		et_login_verifyNumber = (EditText) findViewById(R.id.et_login_verifyNumber);
		tv_login_yzm = (TextView) findViewById(R.id.tv_login_yzm);
		tv_login_yzm.setOnClickListener(this);

		// 设置各种监听
		right_button.setVisibility(View.GONE);
		left_button.setOnClickListener(this);
		tv_title.setText("登录伏特加");
		initAnimation();
	}

	/**
	 * 初始化动画
	 */
	private void initAnimation() {
		// Moves from x offset 0 to -1 times the view's width in 300 ms. AnticipateInterpolator
		// with tension 0.2 pulls slightly backward before moving forward.
		ta_left_out = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		ta_left_out.setDuration(300);
		ta_left_out.setInterpolator(new AnticipateInterpolator(0.2f));
		ta_left_out.setFillBefore(true);

		ta_left_in = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		ta_left_in.setDuration(300);
		ta_left_in.setInterpolator(new AnticipateInterpolator(0.2f));
		ta_left_in.setFillBefore(true);

		// Starts one width to the right and ends at the view's normal place.
		ta_right_in = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		ta_right_in.setDuration(300);
		ta_right_in.setInterpolator(new AnticipateInterpolator(0.2f));
		ta_right_in.setFillBefore(true);
		ta_right_out = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);

		ta_right_out.setDuration(300);
		ta_right_out.setInterpolator(new AnticipateInterpolator(0.2f));
		ta_right_out.setFillBefore(true);
	}

	/**
	 * 登录
	 * 
	 * @param view
	 */
	public void login(View view) {
		// Checks run in order: empty number, bad number format, empty code. Only input that passes
		// all three sends the bind request, and each failure moves focus to the field at fault.
		String number = et_login_userPhone.getText().toString().trim();
		checkNumber = et_login_verifyNumber.getText().toString().trim();
		if (TextUtils.isEmpty(number)) {
			Toast.makeText(LoginActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
			et_login_userPhone.requestFocus();
		} else if (!ToolsUtils.isMobileNo(number)) {
			Toast.makeText(LoginActivity.this, "输入的手机号码格式不正确，请重新输入！", Toast.LENGTH_SHORT).show();
			et_login_userPhone.requestFocus();
		}
		else if (TextUtils.isEmpty(checkNumber)) {
			Toast.makeText(LoginActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
			et_login_verifyNumber.requestFocus();
		}else {
			 requestNetWork(1);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			// Called after finish so this exit animation replaces the default one; onBackPressed
			// uses the same pair.
			overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
			break;
		case R.id.tv_login_yzm:
			String number = et_login_userPhone.getText().toString().trim();
			if (TextUtils.isEmpty(number)) {
				Toast.makeText(LoginActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
				et_login_userPhone.requestFocus();
			} else if (!ToolsUtils.isMobileNo(number)) {
				Toast.makeText(LoginActivity.this, "输入的手机号码格式不正确，请重新输入！", Toast.LENGTH_SHORT).show();
				et_login_userPhone.requestFocus();
			}else {
				// The countdown starts before requestNetWork runs; a failed request ends it.
				handler.postDelayed(new RunThread(), 0);
				// postDelayed with 0 queues the first tick, which runs after onClick returns and
				// sets the label to 59 and disables it.
				requestNetWork(0);
			}
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * requestType 0 requests a code and 1 binds the device. Every request carries headers built
	 * from stored strings plus the phone number currently in the field.
	 */
	private void requestNetWork(final int requestType) {
		// isConnected is sampled again for each request, so a connection made after onCreate counts.
		isConnected = ToolsUtils.checkNetworkIsConnected(LoginActivity.this);
		if (isConnected) {
			String url = null;
			RequestParams params = new RequestParams();
			params.addHeader("osName", ToolsUtils.getString(this, "osName"));// 操作系统
			params.addHeader("appName", ToolsUtils.getString(this, "appName"));
			params.addHeader("uuid", ToolsUtils.getString(this, "uuid"));// 设备ID唯一标示符
			params.addHeader("mdn", et_login_userPhone.getText().toString().trim());// 手机号码
			params.addHeader("mobileType", ToolsUtils.getString(this, "mobileType"));// 手机型号
			params.addHeader("token", ToolsUtils.getString(this, "XG_TOKEN"));// 信鸽服务器

			if (requestType == 0) {
				url = "https://api.login-service.example/service/user/sendCode";
			} else if (requestType == 1) {
				url = "https://api.login-service.example/service/user/bind?checkCode="+checkNumber;
				// The logged URL shows asterisks where the verification code would be.
				Log.w("TAG", "url = "+url.replace(checkNumber, "***"));
			}

			httpUtils.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					Log.w("TAG", "请求成功result= " + responseInfo.result);
					try {
						// Parsing runs inside the try so that a reply that is not JSON is routed
						// to onFailure instead of escaping the callback.
						processData(responseInfo.result, requestType);
					} catch (JsonSyntaxException e) {
						// 返回的不是JSON(如代理的错误页), 按请求失败处理
						onFailure(new HttpException(e.toString(), e), e.getMessage());
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					// The user is told, and a failed code request ends the countdown at once.
					Log.w("TAG", "更新信息请求失败");
					ToolsUtils.showCenterTextMsg(LoginActivity.this, "请检查您的网络连接-_-");
					// Only a code request resets the countdown. All queued ticks are dropped, time
					// goes back to 60, and message 0 restores the label to its enabled green
					// state.
					if (requestType == 0) {
						handler.removeCallbacksAndMessages(null);
						time = 60;
						handler.sendEmptyMessage(0);
					}
				}
			});
		} else {
			ToolsUtils.showCenterTextMsg(LoginActivity.this, "请检查您的网络连接-_-");
			return;
		}
	}
	/**
	 * Created with the default constructor on the UI thread, so posted ticks and messages run
	 * there and may change views. Message 0 only restores the label.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				tv_login_yzm.setText("免费获取验证码");
				tv_login_yzm.setBackgroundColor(getResources().getColor(R.color.charged_text_green));
				tv_login_yzm.setTextColor(getResources().getColor(R.color.login_text_white));
				tv_login_yzm.setEnabled(true);
			}
		};
	};

	/**
	 * 验证码倒计时，每秒执行一次
	 */
	class RunThread implements Runnable {

		@Override
		public void run() {
			// Example: time 60 becomes 59 and the label reads "59秒后可重新发送". After 59 ticks, about
			// one minute later, time reaches 0 and the label is re-enabled.
			time--;
			if (time == 0) {
				handler.removeCallbacksAndMessages(null);
				tv_login_yzm.setText("免费获取验证码");
				tv_login_yzm.setBackgroundColor(getResources().getColor(R.color.charged_text_green));
				tv_login_yzm.setTextColor(getResources().getColor(R.color.login_text_white));
				tv_login_yzm.setEnabled(true);
				// Reset so the next tap starts a full 60-second countdown again.
				time = 60;
			} else {
				tv_login_yzm.setText(time + "秒后可重新发送");
				tv_login_yzm.setBackgroundColor(getResources().getColor(R.color.login_textview_djsbg));
				tv_login_yzm.setTextColor(getResources().getColor(R.color.login_textview_djs));
				tv_login_yzm.setEnabled(false);
				// Each tick queues a new RunThread one second later, so the countdown keeps going
				// until time hits 0 or the handler is cleared.
				handler.postDelayed(new RunThread(), 1000);
			}
		}
	}

	/**
	 * A JsonSyntaxException thrown here reaches the catch in onSuccess. Result values other than
	 * the listed codes show no message.
	 */
	private void processData(String result, int requestType) {
		Gson gson = new Gson();
		if (requestType == 0) {
			VerificationCodeBean verificationCodeBean = gson.fromJson(result, VerificationCodeBean.class);
			// Code request results: "0" sent, "1" failed, "2" bad number, "3" server error.
			if (verificationCodeBean.result.equals("0")) {
				ToolsUtils.showTextMsg(LoginActivity.this, "验证码已发送");
			} else if (verificationCodeBean.result.equals("1")) {
				ToolsUtils.showTextMsg(LoginActivity.this, "发送失败");
			} else if (verificationCodeBean.result.equals("2")) {
				ToolsUtils.showTextMsg(LoginActivity.this, "号码不正确");
			} else if (verificationCodeBean.result.equals("3")) {
				ToolsUtils.showTextMsg(LoginActivity.this, "服务器异常");
			}
		} else if (requestType == 1) {
			Log.w("TAG", "result = "+result.toString());
			BindInfoBean bindInfoBean = gson.fromJson(result, BindInfoBean.class);
			// Only result "0" stores the bound flag and the number returned by the server, then
			// closes the screen; every other listed code just shows its message and leaves the
			// user here.
			if (bindInfoBean.result.equals("0")) {
				ToolsUtils.setBoolean(LoginActivity.this, "ISBIND", true);
				ToolsUtils.setString(LoginActivity.this, "mdn", bindInfoBean.data.mdn);
				ToolsUtils.showTextMsg(LoginActivity.this, "登录成功");
				finish();
			} else if (bindInfoBean.result.equals("1")) {
				ToolsUtils.showTextMsg(LoginActivity.this, "设备ID为空");
			} else if (bindInfoBean.result.equals("2")) {
				ToolsUtils.showTextMsg(LoginActivity.this, "手机号码为空");
			} else if (bindInfoBean.result.equals("3")) {
				ToolsUtils.showTextMsg(LoginActivity.this, "验证码错误");
			} else if (bindInfoBean.result.equals("4")) {
				ToolsUtils.showTextMsg(LoginActivity.this, "服务器异常,请稍后重试");
			}
		}


	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 停止倒计时
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * 监听返回键
	 */
	@Override
	public void onBackPressed() {
		// Back press leaves with the same animation as the left title button.
		finish();
		overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
	}
}
