/*
 * Loads the user's charge records and shows them in a list, or an empty-state layout when there
 * are none. onCreate checks connectivity before requesting anything. The GET carries identifying
 * headers read from preferences, and a successful response is parsed in processData. Any failure,
 * including a body that is not valid JSON, hides the progress bar and shows the network dialog.
 */
package com.dradato.futejia.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.dradato.futejia.R;
import com.dradato.futejia.adapter.BatteryRecordAdapter;
import com.dradato.futejia.bean.BatteryRecordBean;
import com.dradato.futejia.utils.ToolsUtils;

/**
 * 我的记录: 充电和积分记录
 */
public class UserInfoActivity extends Activity implements View.OnClickListener {
	private ListView lv_battery;
	private ProgressBar pb_battery;
	private LinearLayout ll_battery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		ImageView left_button = (ImageView) findViewById(R.id.left_button);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		findViewById(R.id.right_button).setVisibility(View.GONE);
		left_button.setOnClickListener(this);
		tv_title.setText(R.string.title_activity_user_info);
		lv_battery = (ListView) findViewById(R.id.lv_battery);
		pb_battery = (ProgressBar) findViewById(R.id.pb_battery);
		ll_battery = (LinearLayout) findViewById(R.id.ll_battery);
		if (ToolsUtils.checkNetworkIsConnected(this)) {
			requestNetWork();
		} else {
			// With no network nothing is requested, and the screen keeps the state its layout
			// gives it.
			ToolsUtils.showCenterTextMsg(this, "请检查您的网络连接-_-");
		}
	}

	private void requestNetWork() {
		RequestParams params = new RequestParams();
		// A header whose preference was never saved is sent with an empty value.
		params.addHeader("osName", ToolsUtils.getString(this, "osName"));
		params.addHeader("appName", ToolsUtils.getString(this, "appName"));
		params.addHeader("uuid", ToolsUtils.getString(this, "uuid"));
		params.addHeader("mdn", ToolsUtils.getString(this, "mdn"));
		params.addHeader("mobileType", ToolsUtils.getString(this, "mobileType"));
		params.addHeader("token", ToolsUtils.getString(this, "XG_TOKEN"));
		new HttpUtils().send(HttpRequest.HttpMethod.GET, "https://api.sample-vendor.example/app/user/chargeRecord",
				params, new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							processData(responseInfo.result);
						} catch (JsonSyntaxException e) {
							// 返回的不是JSON(如代理的错误页), 按请求失败处理
							onFailure(new HttpException(e.toString(), e), e.getMessage());
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						pb_battery.setVisibility(View.GONE);
						ToolsUtils.checkNetwork(UserInfoActivity.this);
					}
				});
	}

	private void processData(String result) {
		// Hidden before parsing, so it is gone whichever branch below runs.
		pb_battery.setVisibility(View.GONE);
		BatteryRecordBean bean = new Gson().fromJson(result, BatteryRecordBean.class);
		// Only result "0" with at least one record shows the list. A non-zero result, null data or
		// an empty list all show ll_battery instead.
		if (bean.result.equals("0") && bean.data != null && bean.data.size() > 0) {
			lv_battery.setAdapter(new BatteryRecordAdapter(this, bean.data));
			lv_battery.setVisibility(View.VISIBLE);
			ll_battery.setVisibility(View.GONE);
		} else {
			Log.w("TAG", "没有记录 result = " + bean.result);
			lv_battery.setVisibility(View.GONE);
			ll_battery.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
