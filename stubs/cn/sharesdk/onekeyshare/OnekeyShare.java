/*
 * Stand-in for ShareSDK's OnekeyShare (cn.sharesdk.onekeyshare), a closed sharing service: it
 * keeps what is to be shared, and show() opens a dialog that lists the platforms by name; picking
 * one hands the title, text and link to the system's share sheet and completes the share on that
 * platform, cancelling cancels.
 */
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;

public class OnekeyShare {
	private static final String[] PLATFORMS = { "Wechat", "WechatMoments", "QQ", "SinaWeibo", "ShortMessage" };
	private final HashMap<String, Object> params = new HashMap<String, Object>();
	private PlatformActionListener callback;

	public void disableSSOWhenAuthorize() {
		params.put("disableSSO", true);
	}

	public void setTitle(String title) {
		params.put("title", title);
	}

	public void setText(String text) {
		params.put("text", text);
	}

	public void setUrl(String url) {
		params.put("url", url);
	}

	public void setImageUrl(String imageUrl) {
		params.put("imageUrl", imageUrl);
	}

	public void setImagePath(String imagePath) {
		params.put("imagePath", imagePath);
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void show(final Context context) {
		new AlertDialog.Builder(context).setTitle(String.valueOf(params.get("title")))
				.setItems(PLATFORMS, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
								.putExtra(Intent.EXTRA_SUBJECT, (String) params.get("title"))
								.putExtra(Intent.EXTRA_TEXT, params.get("text") + " " + params.get("url"));
						context.startActivity(Intent.createChooser(send, PLATFORMS[which]));
						if (callback != null) {
							callback.onComplete(new Platform(PLATFORMS[which]), Platform.ACTION_SHARE, params);
						}
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (callback != null) {
							callback.onCancel(null, Platform.ACTION_SHARE);
						}
					}
				}).show();
	}
}
