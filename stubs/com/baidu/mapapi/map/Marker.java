/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), a renderer that no registry serves: a marker that BaiduMap.addOverlay made.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
	final MarkerOptions options;

	Marker(MarkerOptions options) {
		this.options = options;
	}

	public LatLng getPosition() {
		return options.position;
	}
}
