/*
 * Holds a power bank lookup reply: result, type and a CheckChangeInfo payload. The payload carries
 * the bank's Bluetooth address and name, capacity, status, and store and user ids, all as strings.
 */
package com.dradato.futejia.bean;

public class CheckChangeInfoBean {
	public String result;
	public String type;
	/**
	 * 充电宝的信息
	 */
	public CheckChangeInfo data;

	/**
	 * Non-static inner class, so instances need an enclosing CheckChangeInfoBean.
	 */
	public class CheckChangeInfo {

		public String btAddress;
		public String btName;
		public String capacity;
		public String createTime;
		public String id;
		public String status;
		public String storeId;
		public String uid;

		@Override
		public String toString() {
			return "CheckChangeInfo [btAddress=" + btAddress + ", btName="
					+ btName + ", capacity=" + capacity + ", createTime="
					+ createTime + ", id=" + id + ", status=" + status
					+ ", storeId=" + storeId + ", uid=" + uid + "]";
		}

	}

	@Override
	public String toString() {
		return "CheckChangeInfoBean [result=" + result + ", type=" + type
				+ ", data=" + data + "]";
	}

}
