/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), a renderer that no registry serves: the map view. It holds a map surface and a zoom control from the start; each marker and the
 * info window show as clickable children, which BaiduMap lays out at their points.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final BaiduMap map = new BaiduMap(this);
	private final View zoomControls;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		addView(new View(context));
		zoomControls = new View(context);
		addView(zoomControls);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		map.place();
	}

	public BaiduMap getMap() {
		return map;
	}

	public void showZoomControls(boolean show) {
		zoomControls.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Does nothing, whereas the SDK's MapView pauses and resumes its rendering here.
	 */
	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestroy() {
		removeAllViews();
	}
}
