/*
 * Wraps an AlertDialog whose button counts down in seconds, then reverts to its plain text and can
 * click itself. One Handler drives the countdown. It is cleared before each new countdown and on
 * dismissal, so at most one countdown runs at a time.
 */
package com.dradato.futejia.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Button;

/**
 * 带倒计时按钮的对话框: 按钮上显示剩余秒数, 自动点击时到0即点击
 */
public class TimerDialog {
	private AlertDialog mDialog;
	private Handler mHandler = new Handler();
	/**
	 * Every countdown label is built from this text, whichever button counts down, so
	 * setPositiveButton must be called first.
	 */
	private String mPositiveText;

	public TimerDialog(Context context) {
		mDialog = new AlertDialog.Builder(context).create();
	}

	public void setTitle(String title) {
		mDialog.setTitle(title);
	}

	public void setPositiveButton(String text, DialogInterface.OnClickListener listener, int seconds) {
		mPositiveText = text;
		mDialog.setButton(DialogInterface.BUTTON_POSITIVE, label(text, seconds), listener);
	}

	public void show() {
		mDialog.show();
	}

	public void disMiss() {
		mHandler.removeCallbacksAndMessages(null);
		mDialog.dismiss();
	}

	/**
	 * 按钮which倒计时seconds秒, autoClick为true时到0自动点击
	 */
	public void setButtonType(final int which, final int seconds, final boolean autoClick) {
		// Call after show(): an AlertDialog builds its buttons only when shown, and getButton
		// returns null before that.
		final Button button = mDialog.getButton(which);
		mHandler.removeCallbacksAndMessages(null);
		mHandler.post(new Runnable() {
			int left = seconds;

			@Override
			public void run() {
				// With seconds 3 the button reads (3s), (2s) and (1s) one second apart. At the
				// third second it shows the plain text and, if autoClick is set, clicks.
				if (left > 0) {
					button.setText(label(mPositiveText, left));
					left--;
					mHandler.postDelayed(this, 1000);
				} else {
					button.setText(mPositiveText);
					// No click happens if the dialog was closed in the meantime.
					if (autoClick && mDialog.isShowing()) {
						button.performClick();
					}
				}
			}
		});
	}

	private static String label(String text, int seconds) {
		return text + "(" + seconds + "s)";
	}
}
