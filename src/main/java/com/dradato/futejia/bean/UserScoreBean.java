/*
 * Holds a user score reply: result, type and a UserScore payload with three int fields: point,
 * target and nextLevel.
 */
package com.dradato.futejia.bean;

/**
 * 用户的积分
 * 
 * 
 */
public class UserScoreBean {

	public String result, type;
	// 用户的积分信息
	public UserScore data;

	// 解析data的数据
	public class UserScore {
		/**
		 * All three are ints, so any that is never set stays 0.
		 */
		public int point;
		public int target;
		public int nextLevel;

		@Override
		public String toString() {
			return "UserScore [point=" + point + ", target=" + target
					+ ", nextLevel=" + nextLevel + "]";
		}

	}

	@Override
	public String toString() {
		return "UserScoreBean [data=" + data + ", result=" + result + ", type="
				+ type + "]";
	}

}
