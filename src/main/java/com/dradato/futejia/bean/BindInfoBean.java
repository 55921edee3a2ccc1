/*
 * Holds a user-binding reply: result and type plus a UserInfo payload whose fields are all
 * strings. UserInfo is an inner, non-static class, so creating one directly needs an enclosing
 * BindInfoBean instance.
 */
package com.dradato.futejia.bean;

/**
 * 用户的信息的解析
 * 
 * 
 */
public class BindInfoBean {

	public String result, type;
	// 用户的基本信息
	public UserInfo data;

	// 解析data的数据
	public class UserInfo {
		
		public String appName;
		public String createTime;
		public String id;
        public String level;
        public String loginTime;
		public String mdn;
		public String mobile;
		public String os;
		/**
		 * point is a String here, unlike the int point in BatteryRecord and UserScore, so
		 * arithmetic on it needs parsing first.
		 */
		public String point;
		public String registerTime;
		public String status;
		public String uuid;

		@Override
		public String toString() {
			return "UserInfo [appName=" + appName + ", createTime="
					+ createTime + ", id=" + id + ", level=" + level
					+ ", loginTime=" + loginTime + ", mdn=" + mdn + ", mobile="
					+ mobile + ", os=" + os + ", point=" + point
					+ ", registerTime=" + registerTime + ", status=" + status
					+ ", uuid=" + uuid + "]";
		}

	}

	@Override
	public String toString() {
		return "UserInfoBean [data=" + data + ", result=" + result + ", type="
				+ type + "]";
	}

}
