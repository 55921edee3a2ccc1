/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), a renderer that no registry serves: the map's controls, which only keep their values.
 */
package com.baidu.mapapi.map;

public class UiSettings {
	boolean compassEnabled = true;

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}
}
