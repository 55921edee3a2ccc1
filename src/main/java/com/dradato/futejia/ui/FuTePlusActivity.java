/*
 * Shows a single web page, with the title and URL taken from the launching intent's title and url
 * extras. A progress bar is hidden once the page finishes loading, and the WebView settings are
 * left unchanged.
 */
package com.dradato.futejia.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dradato.futejia.R;

/**
 * 网页展示: 服务条款, 隐私说明
 */
public class FuTePlusActivity extends Activity implements View.OnClickListener {
	private WebView wv_futeplus;
	private ProgressBar pb_futuplus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fu_te_plus);
		ImageView left_button = (ImageView) findViewById(R.id.left_button);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		findViewById(R.id.right_button).setVisibility(View.GONE);
		wv_futeplus = (WebView) findViewById(R.id.wv_futeplus);
		pb_futuplus = (ProgressBar) findViewById(R.id.pb_futuplus);
		left_button.setOnClickListener(this);
		tv_title.setText(getIntent().getStringExtra("title"));
		wv_futeplus.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// 加载完成隐藏进度条
				pb_futuplus.setVisibility(View.GONE);
			}
		});
		wv_futeplus.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onClick(View v) {
		// Only the left button is registered, so any click closes the page.
		finish();
	}
}
