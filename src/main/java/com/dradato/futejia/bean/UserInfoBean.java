/*
 * Holds a user profile reply: result, type and a UserInfo payload with ids, phone numbers,
 * nickname, avatar URL, app and OS names, points, level and timestamps.
 */
package com.dradato.futejia.bean;

/**
 * 用户的信息的解析
 * 
 * 
 */
public class UserInfoBean {

	public String result, type;
	// 用户的基本信息
	public UserInfo data;

	// 解析data的数据
	public class UserInfo {
		public String id;
		public String uuid;
		public String mdn;
		public String headImg;
		public String nickName;
		public String appName;
		public String os;
		public String mobile;
		/**
		 * point is a String while level is an int, unlike BindInfoBean.UserInfo where both are
		 * strings.
		 */
		public String point;
		public int level;
		public String status;
		public String createTime;
		public String registerTime;
		public String loginTime;

		@Override
		public String toString() {
			return "UserInfo [id=" + id + ", uuid=" + uuid + ", mdn=" + mdn
					+ ", headImg=" + headImg + ", nickName=" + nickName
					+ ", appName=" + appName + ", os=" + os + ", mobile="
					+ mobile + ", point=" + point + ", level=" + level
					+ ", status=" + status + ", createTime=" + createTime
					+ ", registerTime=" + registerTime + ", loginTime="
					+ loginTime + "]";
		}

	}

	@Override
	public String toString() {
		return "UserInfoBean [data=" + data + ", result=" + result + ", type="
				+ type + "]";
	}

}
