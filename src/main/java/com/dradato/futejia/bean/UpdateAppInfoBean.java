/*
 * Holds an app update reply: result, type and an UpdateAppInfo payload with version, download url,
 * description, platform, status and a forceUpdate flag.
 */
package com.dradato.futejia.bean;

/**
 * 应用更新信息的解析
 * 
 * 
 */
public class UpdateAppInfoBean {

	public String result, type;
	// 应用更新的信息
	public UpdateAppInfo data;

	// 解析data的数据
	public class UpdateAppInfo {
		public String createTime;
		public String description;
		/**
		 * This is the payload's only boolean field; the rest, version included, are strings, so
		 * comparing versions needs parsing.
		 */
		public boolean forceUpdate;
		public String id;
		public String platform;
		public String status;
		public String version;
		public String url;

		@Override
		public String toString() {
			
			return "UpdateAppInfo [createTime=" + createTime + ", description="
					+ description + ", forceUpdate=" + forceUpdate + ", id="
					+ id + ", platform=" + platform + ", status=" + status
					+ ", version=" + version + ", url=" + url + "]";
		}

	
	}

	

	@Override
	public String toString() {
		return "UpdateAppInfoBean [data=" + data + ", result=" + result
				+ ", type=" + type + "]";
	}



}
