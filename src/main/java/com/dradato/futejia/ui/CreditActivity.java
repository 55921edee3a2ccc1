/*
 * Shows the points shop page in a WebView and lets the page's script call back into the app. The
 * page calls CreditsBridge methods through the object registered under JS_INTERFACE. Each call
 * moves to the main thread and goes to the static creditsListener; calls made while no listener is
 * set are dropped. The starting URL and the title bar colours come from the launching intent.
 */
package com.dradato.futejia.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dradato.futejia.R;

/**
 * 积分商城: 网页中的分享, 登录, 复制券码, 刷新积分交给creditsListener
 */
public class CreditActivity extends Activity implements View.OnClickListener {
	public static final String JS_INTERFACE = "futejia";
	/**
	 * Static, so one listener is shared by every instance of this screen and outlives each of
	 * them.
	 */
	public static CreditsListener creditsListener;
	private WebView wv_scoreshop;
	private ProgressBar pb_scoreshop;

	public interface CreditsListener {
		void onShareClick(WebView webView, String shareUrl, String shareThumbnail, String shareTitle,
				String shareSubtitle);

		void onLoginClick(WebView webView, String currentUrl);

		void onCopyCode(WebView webView, String code);

		void onLocalRefresh(WebView webView, String credits);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_score_shop);
		ImageView left_button = (ImageView) findViewById(R.id.left_button);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		findViewById(R.id.right_button).setVisibility(View.GONE);
		left_button.setOnClickListener(this);
		// 标题栏颜色
		((View) tv_title.getParent()).setBackgroundColor(Color.parseColor(getIntent().getStringExtra("navColor")));
		tv_title.setTextColor(Color.parseColor(getIntent().getStringExtra("titleColor")));
		tv_title.setText(R.string.title_activity_score_shop);
		wv_scoreshop = (WebView) findViewById(R.id.wv_scoreshop);
		pb_scoreshop = (ProgressBar) findViewById(R.id.pb_scoreshop);
		// Required, or the page's script could not reach the bridge at all.
		wv_scoreshop.getSettings().setJavaScriptEnabled(true);
		wv_scoreshop.addJavascriptInterface(new CreditsBridge(), JS_INTERFACE);
		wv_scoreshop.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				pb_scoreshop.setVisibility(View.GONE);
			}
		});
		wv_scoreshop.loadUrl(getIntent().getStringExtra("url"));
	}

	/**
	 * 网页调用的接口, 在主线程转给creditsListener
	 */
	public class CreditsBridge {
		@JavascriptInterface
		public void shareClick(final String shareUrl, final String thumbnail, final String title,
				final String subtitle) {
			// JavascriptInterface methods run on a WebView background thread. Posting to the UI
			// thread keeps the listener and wv_scoreshop on the main thread.
			runOnUiThread(new Runnable() {
				public void run() {
					if (creditsListener != null) {
						creditsListener.onShareClick(wv_scoreshop, shareUrl, thumbnail, title, subtitle);
					}
				}
			});
		}

		@JavascriptInterface
		public void login() {
			runOnUiThread(new Runnable() {
				public void run() {
					if (creditsListener != null) {
						// getUrl() is read when the runnable runs, so the listener gets the page
						// currently shown.
						creditsListener.onLoginClick(wv_scoreshop, wv_scoreshop.getUrl());
					}
				}
			});
		}

		@JavascriptInterface
		public void copyCode(final String code) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (creditsListener != null) {
						creditsListener.onCopyCode(wv_scoreshop, code);
					}
				}
			});
		}

		@JavascriptInterface
		public void localRefresh(final String credits) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (creditsListener != null) {
						creditsListener.onLocalRefresh(wv_scoreshop, credits);
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back steps through the page history first and closes the screen only when there is none.
		if (wv_scoreshop.canGoBack()) {
			wv_scoreshop.goBack();
		} else {
			finish();
		}
	}
}
