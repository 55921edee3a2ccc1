/*
 * Draws an activity's whole window into a bitmap and saves it as share.png at the root of external
 * storage, returning that file.
 */
package com.dradato.futejia.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 截屏: 把activity的界面保存为外部存储中的share.png
 */
public class ScreenShot {
	public static File shoot(Activity activity) {
		View view = activity.getWindow().getDecorView();
		// Bitmap.createBitmap rejects a zero width or height, which a view has before layout, so
		// each side is at least 1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File(Environment.getExternalStorageDirectory(), "share.png");
		try {
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// The same path is returned either way; a failed write only shows in the log.
			Log.w("TAG", "截屏保存失败 " + e);
		}
		return file;
	}
}
