/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), a renderer that no registry serves: a picture for a marker or an info window, a drawable resource or a bitmap with the text that
 * was drawn into it.
 */
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class BitmapDescriptor {
	final int resourceId;
	Bitmap bitmap;
	final String text;

	BitmapDescriptor(int resourceId, Bitmap bitmap, String text) {
		this.resourceId = resourceId;
		this.bitmap = bitmap;
		this.text = text;
	}

	void showIn(ImageView view) {
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		} else if (resourceId != 0) {
			view.setImageResource(resourceId);
		}
		view.setContentDescription(text);
	}

	public void recycle() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}
}
