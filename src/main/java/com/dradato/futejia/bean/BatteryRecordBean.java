/*
 * Holds a charge record reply: result, type and a list of BatteryRecord entries.
 * BatteryRecordAdapter renders that list row by row from point, storeName, description and
 * createTime.
 */
package com.dradato.futejia.bean;

import java.util.ArrayList;

/**
 * 用户的充电记录的解析
 * 
 * 
 */
public class BatteryRecordBean {

	public String result, type;
	// 充电记录列表
	public ArrayList<BatteryRecord> data;

	// 解析data的数据
	public class BatteryRecord {
		// 充电时间
		public String createTime;
		// 记录描述
		public String description;
		// 积分
		public int point;
		// 商家名称
		public String storeName;

		@Override
		public String toString() {
			return "BatteryRecord [createTime=" + createTime + ", description="
					+ description + ", point=" + point + ", storeName="
					+ storeName + "]";
		}

	}

	@Override
	public String toString() {
		return "BatteryRecordBean [data=" + data + ", result=" + result + ", type=" + type + "]";
	}

}
