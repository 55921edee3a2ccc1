/*
 * Stand-in for the Baidu location SDK (com.baidu.location): the client's settings.
 */
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;
	String coorType;
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	/** Milliseconds between fixes; 0 reports once. */
	public void setScanSpan(int scanSpan) {
		// Any positive span repeats here; the Baidu SDK locates only once for spans under 1000.
		this.scanSpan = scanSpan;
	}
}
