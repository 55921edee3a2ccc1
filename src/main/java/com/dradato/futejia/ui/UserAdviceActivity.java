/*
 * Sends the user's feedback text as a URL-encoded query parameter of a GET request carrying the
 * same device headers as the store detail request. onCreate binds the views and makes one
 * HttpUtils for this screen; onClick rejects empty text and calls requestNetWork, which checks the
 * network again, builds the headers and URL, and sends. On a response, processData parses an
 * AdviceBean and, when result is "0", confirms and clears the field; failures and bodies that are
 * not JSON show a retry message instead.
 */
package com.dradato.futejia.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dradato.futejia.R;
import com.dradato.futejia.bean.AdviceBean;
import com.dradato.futejia.utils.ToolsUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 用户意见反馈
 */
public class UserAdviceActivity extends Activity implements View.OnClickListener {

	/**返回按钮*/
	private ImageView left_button;
	/**标题*/
	private TextView tv_title;
	/**
	 * 右侧菜单
	 */
	private ImageView right_button;
	/**
	 * 网络状态
	 */
	private boolean isConnected;
	/**
	 * 反馈信息
	 */
	private EditText et_user_advice;
	/**
	 * 确认按钮
	 */
	private Button btn_user_advice_submit;
	/**
	 * 网络请求
	 */
	private HttpUtils httpUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_advice);
		
		// Network state is read here and again at each submit.
		isConnected = ToolsUtils.checkNetworkIsConnected(this);
		// This one HttpUtils instance is reused for every submit made from this screen.
		httpUtils = new HttpUtils();
		
		//初始化布局控件
		tv_title = (TextView) findViewById(R.id.tv_title);
		left_button = (ImageView) findViewById(R.id.left_button);
		tv_title = (TextView) findViewById(R.id.tv_title);
		right_button = (ImageView) findViewById(R.id.right_button);
		et_user_advice = (EditText) findViewById(R.id.et_user_advice);
		btn_user_advice_submit = (Button) findViewById(R.id.btn_user_advice_submit);
		//注册点击事件
		btn_user_advice_submit.setOnClickListener(this);
		
		right_button.setVisibility(View.GONE);
		
		left_button.setOnClickListener(this);
		tv_title.setText("意见反馈");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.btn_user_advice_submit:
			String advice = et_user_advice.getText().toString();
			// Only an exactly empty string is rejected; text made only of spaces is still sent.
			if(null != advice && !advice.equals("")){
				//发送请求
				requestNetWork(advice);
			}else{
				//显示提示信息
				ToolsUtils.showTextMsg(this, "请附上您宝贵的意见哦");
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 请求网络数据
	 * @param advice 反馈信息
	 * @return void
	 */
	private void requestNetWork(String advice) {
		isConnected = ToolsUtils.checkNetworkIsConnected(this);
		if(isConnected){//网络状态正常
			//得到参数
			RequestParams params = new RequestParams();
			params.addHeader("osName", ToolsUtils.getString(this, "osName"));
			params.addHeader("appName", ToolsUtils.getString(this, "appName"));
			params.addHeader("uuid", ToolsUtils.getString(this, "uuid"));
			if(ToolsUtils.getString(this, "mdn") == null || ToolsUtils.getString(this, "mdn").equals("")){
				// With no stored mdn, or an empty one, the uuid is sent as the mdn header.
				params.addHeader("mdn",ToolsUtils.getString(this, "uuid"));
			}else{
				params.addHeader("mdn", ToolsUtils.getString(this, "mdn"));
			}
			params.addHeader("mobileType", ToolsUtils.getString(this, "mobileType"));
			params.addHeader("token", ToolsUtils.getString(this, "XG_TOKEN"));
			
			//对反馈内容进行URL编码
			String content;
			try {
				// Encodes as UTF-8 for the query string, e.g. "好 ok" becomes "%E5%A5%BD+ok", where
				// the space becomes "+". If the encoding is not supported, the raw text is used.
				content = URLEncoder.encode(advice, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				content = advice;
			}
			String url = "https://api.store-app.example/app/user/feedback" + "?" + "content=" + content;
			Log.w("TAG", "URL=" + url);
			
			//请求网络，提交数据
			httpUtils.send(HttpRequest.HttpMethod.GET, 
					url,
					params , 
					new RequestCallBack<String>() {   
				
				@Override  
				public void onSuccess(ResponseInfo<String> responseInfo) {
					Log.w("TAG", "请求成功result = " + responseInfo.result);
					try {
						// A body that is not JSON goes to onFailure, so the user sees the retry
						// message, not a silent log.
						processData(responseInfo.result);
					} catch (JsonSyntaxException e) {
						// 返回的不是JSON(如代理的错误页), 按请求失败处理
						onFailure(new HttpException(e.toString(), e), e.getMessage());
					}
				}
				
				@Override
				public void onFailure(HttpException error, String msg) {
					// The typed text stays in place so it can be sent again.
					Log.w("TAG", "更新信息请求失败");
					ToolsUtils.showCenterTextMsg(UserAdviceActivity.this, "提交失败,请稍后重试");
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
		Gson gson = new Gson();
		AdviceBean adviceBean = gson.fromJson(result, AdviceBean.class);
		// Only "0" counts as accepted; other codes are just logged, so the user gets no message
		// and the text stays.
		if(adviceBean.result.equals("0")){
			//提交成功
			ToolsUtils.showTextMsg(this, "提交成功,感谢您的反馈");
			// Clearing the field after success means a second tap hits the empty-text hint instead
			// of sending the same text again.
			et_user_advice.setText("");
		}else{
			Log.w("TAG", "请求失败");
		}
	}
}
