/*
 * Holds one store's detail reply: result, type and a StoreDetail payload. StoreDetail shares
 * NearByStoreBean.Data's names for address, hours, coordinates, logo, power bank counts, type and
 * WiFi flag. It adds contact details, licence, contract and environment images, city, region and
 * status fields. Only lat and lon are numeric; counts such as pbAvaliableNo and wifiTotalNo stay
 * strings, so comparisons need parsing first.
 */
package com.dradato.futejia.bean;

public class StoreDetailBean {
	public String result;
	public String type;
	/**
	 * 商家的详细信息
	 */
	public StoreDetail data;

	/**
	 * Non-static inner class, so building one by hand needs an enclosing StoreDetailBean instance.
	 */
	public class StoreDetail {

		/**
		 * 地址
		 */
		public String address;
		/**
		 * 城市区号-
		 */
		public String areacode;
		public String bdId;
		public String bdName;
		/**
		 * 商家的营业时间
		 */
		public String businessTime;
		/**
		 * 所在的城市
		 */
		public String city;
		public String cityId;
		/**
		 * 消费的信息
		 */
		public String consumption;
		/**
		 * 合同的图片
		 */
		public String contractImg;
		public String cooProgress;
		public String createTime;
		/**
		 * 商家的描述
		 */
		public String description;
		/**
		 * 商家的环境的照片
		 */
		public String enviImg;
		/**
		 * 商家名
		 */
		public String fullName;
		/**
		 * 商家的id
		 */
		public String id;
		/**
		 * isChain and isCooperate are typed as String, not boolean, despite their is prefix.
		 */
		public String isChain;
		public String isCooperate;
		/**
		 * 商家的经纬度
		 */
		public double lat;
		/**
		 * 商家营业执照的照片
		 */
		public String licenseImg;
		/**
		 * 商家的联系人
		 */
		public String linkman;
		/**
		 * 商家的logo
		 */
		public String logoImg;
		/**
		 * 商家的经纬度
		 */
		public double lon;
		/**
		 * 商家可用的充电宝的数量
		 */
		public String pbAvaliableNo;
		/**
		 * 商家的充电宝的总的数量
		 */
		public String pbTotalNo;
		/**
		 * 商家的所在的区域信息
		 */
		public String region;
		public String servicePhone;
		public String star;
		public String status;
		/**
		 * 商家的id
		 */
		public String storeId;
		/**
		 * 商家的电话
		 */
		public String telephone;
		public String typeId;
		/**
		 * 商家的类型
		 */
		public String typeName;
		public String updateTime;
		/**
		 * 是否有Wi-Fi的信息
		 */
		public String wifiEnable;
		/**
		 * 商家的wifi的总的数量
		 */
		public String wifiTotalNo;

		@Override
		public String toString() {
			return "StoreDetail [address=" + address + ", areacode="
					+ areacode + ", bdId=" + bdId + ", bdName=" + bdName
					+ ", businessTime=" + businessTime + ", city=" + city
					+ ", cityId=" + cityId + ", consumption=" + consumption
					+ ", contractImg=" + contractImg + ", cooProgress="
					+ cooProgress + ", createTime=" + createTime
					+ ", description=" + description + ", enviImg=" + enviImg
					+ ", fullName=" + fullName + ", id=" + id + ", isChain="
					+ isChain + ", isCooperate=" + isCooperate + ", lat=" + lat
					+ ", licenseImg=" + licenseImg + ", linkman=" + linkman
					+ ", logoImg=" + logoImg + ", lon=" + lon
					+ ", pbAvaliableNo=" + pbAvaliableNo + ", pbTotalNo="
					+ pbTotalNo + ", region=" + region + ", servicePhone="
					+ servicePhone + ", star=" + star + ", status=" + status
					+ ", storeId=" + storeId + ", telephone=" + telephone
					+ ", typeId=" + typeId + ", typeName=" + typeName
					+ ", updateTime=" + updateTime + ", wifiEnable="
					+ wifiEnable + ", wifiTotalNo=" + wifiTotalNo + "]";
		}

	}

	/**
	 * Prints the nested StoreDetail through its own toString, so one call dumps every field of the
	 * store.
	 */
	@Override
	public String toString() {
		return "StoreDetailBean [data=" + data + ", result=" + result
				+ ", type=" + type + "]";
	}

}
