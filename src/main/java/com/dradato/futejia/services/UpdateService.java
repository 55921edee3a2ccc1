/*
 * Downloads an APK from the down_url extra, shows progress in an ongoing notification and opens
 * the installer when the download completes. onStartCommand builds the notification builder and
 * RemoteViews first, because progress() and done() both redraw that same notification under
 * NOTIFY_ID. The download callbacks update it, and both the success and failure paths stop the
 * service.
 */
package com.dradato.futejia.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.dradato.futejia.R;
import com.dradato.futejia.utils.ToolsUtils;

import java.io.File;

/**
 * 下载新版本: 通知栏显示进度, 完成后打开安装界面
 */
public class UpdateService extends Service {
	private static final int NOTIFY_ID = 1;
	private static final String CHANNEL = "update";
	private NotificationManager notificationManager;
	private RemoteViews remoteViews;
	private Notification.Builder builder;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String downUrl = intent == null ? null : intent.getStringExtra("down_url");
		// A restart with a null intent, or a start without a URL, does nothing and stops at once.
		if (downUrl == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// From Android O a notification must name a channel. This one is created with low
		// importance, so progress updates make no sound.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL,
					getString(R.string.update_notification_title), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL);
		} else {
			builder = new Notification.Builder(this);
		}
		remoteViews = new RemoteViews(getPackageName(), R.layout.notify_update_app);
		remoteViews.setImageViewResource(R.id.notificationImage, R.drawable.ic_launcher);
		remoteViews.setTextViewText(R.id.notificationTitle, getString(R.string.is_downing));
		builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(getString(R.string.update_notification_title))
				.setContent(remoteViews).setOngoing(true);
		progress(0);
		// Every download writes to the same file in the app's external files folder.
		final File apk = new File(getExternalFilesDir(null), "futejia.apk");
		apk.getParentFile().mkdirs();
		new HttpUtils().download(downUrl, apk.getAbsolutePath(), new RequestCallBack<File>() {
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				// total is not positive when the length is unknown, and the bar then keeps its
				// last value. The product is formed in long before dividing: 512000 of 2048000
				// bytes gives 51200000 / 2048000 = 25 percent.
				if (total > 0) {
					progress((int) (current * 100 / total));
				}
			}

			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				progress(100);
				done(getString(R.string.down_sucess));
				// 打开安装界面
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(Uri.fromFile(responseInfo.result), "application/vnd.android.package-archive");
				// Needed because a service has no task of its own in which to start the installer.
				install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(install);
				stopSelf();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Log.w("TAG", "下载失败 " + msg);
				done(getString(R.string.down_fail));
				ToolsUtils.showTextMsg(UpdateService.this, getString(R.string.down_fail));
				stopSelf();
			}
		});
		return START_NOT_STICKY;
	}

	private void progress(int percent) {
		remoteViews.setTextViewText(R.id.notificationPercent, percent + "%");
		remoteViews.setProgressBar(R.id.notificationProgress, 100, percent, false);
		notificationManager.notify(NOTIFY_ID, builder.build());
	}

	private void done(String text) {
		remoteViews.setTextViewText(R.id.notificationTitle, text);
		// Clearing the ongoing flag lets the user swipe away the finished notification.
		builder.setOngoing(false);
		notificationManager.notify(NOTIFY_ID, builder.build());
	}
}
