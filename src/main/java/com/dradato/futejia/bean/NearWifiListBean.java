/*
 * Holds the nearby WiFi reply: result, type and a list of NearWifiList entries giving each
 * network's name, password, id and distance.
 */
package com.dradato.futejia.bean;

import java.util.ArrayList;

/**
 * 附近的Wi-Fi的返回
 * 
 * 
 */
public class NearWifiListBean {

	public ArrayList<NearWifiList> data;
	public String result;
	public String type;

	/**
	 * distance is a String here, unlike the float distance in NearByStoreBean.Data.
	 */
	public class NearWifiList {
		// 所在的距离
		public String distance;
		// wifi的名称
		public String wifiName;
		// wifi的密码
		public String wifiPwd;
		public String id;

		@Override
		public String toString() {
			return "NearWifiList [distance=" + distance + ", wifiName="
					+ wifiName + ", wifiPwd=" + wifiPwd + ", id=" + id + "]";
		}

	}

	@Override
	public String toString() {
		return "NearWifiListBean [data=" + data + ", result=" + result
				+ ", type=" + type + "]";
	}

}
