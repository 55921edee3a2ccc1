/*
 * Holds the nearby-store reply: result, type and a list of Data entries, one per store, which
 * NearByStoreAdapter turns into list rows.
 */
package com.dradato.futejia.bean;

import java.util.ArrayList;

/**
 * 所有的附近充电的商家的信息
 * 
 * 
 */
public class NearByStoreBean {
	public ArrayList<Data> data;
	public String result;
	public String type;

	public class Data {
		public String address;
		public String businessTime;
		public String description;
		/**
		 * Read by the adapter as metres: values of 1000 or more are shown in km, smaller ones in
		 * m.
		 */
		public float distance;
		public String fullName;
		/**
		 * lat and lon are doubles, while distance is a float.
		 */
		public double lat;
		public String logoImg;
		public double lon;
		/**
		 * pbAvaliableNo and pbTotalNo are Strings. The adapter prints pbAvaliableNo without parsing
		 * it.
		 */
		public String pbAvaliableNo;
		public String pbTotalNo;
		public String storeId;
		public String telephone;
		public String typeName;
		/**
		 * The adapter shows its WiFi icon only when this equals "Y".
		 */
		public String wifiEnable;

		@Override
		public String toString() {
			return "Data [address=" + address + ", businessTime="
					+ businessTime + ", description=" + description
					+ ", distance=" + distance + ", fullName=" + fullName
					+ ", lat=" + lat + ", logoImg=" + logoImg + ", lon=" + lon
					+ ", pbAvaliableNo=" + pbAvaliableNo + ", pbTotalNo="
					+ pbTotalNo + ", storeId=" + storeId + ", telephone="
					+ telephone + ", typeName=" + typeName + ", wifiEnable="
					+ wifiEnable + "]";
		}

	}

	@Override
	public String toString() {
		return "NearByStoreBean [data=" + data + ", result=" + result
				+ ", type=" + type + "]";
	}

}
