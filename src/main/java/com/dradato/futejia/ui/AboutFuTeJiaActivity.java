/*
 * Shows a static "about" screen with a title, the app's version name read from the package
 * manager, and a tappable website link. The only click handler is the left header button, and
 * tapping it closes the activity.
 */
package com.dradato.futejia.ui;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradato.futejia.R;

public class AboutFuTeJiaActivity extends Activity implements View.OnClickListener {
	private ImageView left_button;
	private ImageView right_button;
	private TextView tv_title;
	private TextView tv_about_gw;

	private TextView tv_about_version;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_fu_te_jia);
		left_button = (ImageView) findViewById(R.id.left_button);
		tv_title = (TextView) findViewById(R.id.tv_title);
		right_button = (ImageView) findViewById(R.id.right_button);
		tv_about_gw = (TextView) findViewById(R.id.tv_about_gw);
		tv_about_version = (TextView) findViewById(R.id.tv_about_version);
		// The right header button is hidden, and only the left one gets a click listener.
		right_button.setVisibility(View.GONE);
		
		left_button.setOnClickListener(this);
		
		tv_title.setText(R.string.about_futejia);
		tv_about_version.setText("伏特加 "+ getVersion());
		SpannableString sp = new SpannableString("官网: www.sample-vendor.example");
        URLSpan urlSpan = new URLSpan("http://www.sample-vendor.example");
        // The span starts at index 3, just past the label and colon, so the link covers the space
        // and the address text but not the label.
        sp.setSpan(urlSpan, 3, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_about_gw.setText(sp);
        //使链接可以点击
        tv_about_gw.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	/**
	 * Looks up this package's versionName and returns null if the package manager cannot find the
	 * package.
	 */
	private String getVersion() {
		String version = null;
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	@Override
	public void onClick(View v) {
		// Only left_button is registered with this listener, so every click here means back and
		// closes the screen.
		finish();
		
	}
}
