/*
 * Chooses the first real screen. When the IsGuide preference is true it opens MainActivity,
 * otherwise GuideActivity, and it finishes so that Back does not return here.
 */
package com.dradato.futejia.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dradato.futejia.R;
import com.dradato.futejia.utils.ToolsUtils;

/**
 * 启动页: 没看过引导页时进入引导页, 否则进入主页
 */
public class SplashActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		// An unset key reads false, so a fresh install goes to the guide.
		if (ToolsUtils.getBoolean(this, "IsGuide")) {
			startActivity(new Intent(this, MainActivity.class));
		} else {
			startActivity(new Intent(this, GuideActivity.class));
		}
		finish();
	}
}
