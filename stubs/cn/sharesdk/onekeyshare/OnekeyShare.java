/*
 * Stand-in for ShareSDK's OnekeyShare (cn.sharesdk.onekeyshare), a closed sharing service: it
 * keeps what is to be shared, and show() opens a dialog that lists the platforms by name; picking
 * one hands the parts that were set (title, text and link, the image file) to the system's share
 * sheet and completes the share on that platform, cancelling cancels.
 */
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.io.File;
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

	/**
	 * The image URL is stored but show() never sends it, whereas the SDK shares the image it
	 * names.
	 */
	public void setImageUrl(String imageUrl) {
		params.put("imageUrl", imageUrl);
	}

	public void setImagePath(String imagePath) {
		params.put("imagePath", imagePath);
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	/** A relative path is read from the root, as on a phone, where sdcard is the external storage. */
	private static File file(String path) {
		if (path.startsWith("sdcard/")) {
			return new File(Environment.getExternalStorageDirectory(), path.substring("sdcard/".length()));
		}
		return new File("/", path);
	}

	public void show(final Context context) {
		final String title = (String) params.get("title");
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setItems(PLATFORMS, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
				if (title != null) {
					send.putExtra(Intent.EXTRA_SUBJECT, title);
				}
				String text = params.get("text") == null ? "" : (String) params.get("text");
				if (params.get("url") != null) {
					text = (text + " " + params.get("url")).trim();
				}
				if (!text.isEmpty()) {
					send.putExtra(Intent.EXTRA_TEXT, text);
				}
				if (params.get("imagePath") != null) {
					send.setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file((String) params.get("imagePath"))));
				}
				context.startActivity(Intent.createChooser(send, PLATFORMS[which]));
				if (callback != null) {
					// Reported as done as soon as the chooser opens, whether or not anything is
					// sent; the SDK calls onComplete only after the platform confirms, and onError
					// is never called here.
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
