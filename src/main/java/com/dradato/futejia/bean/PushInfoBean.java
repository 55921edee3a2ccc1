/*
 * Holds the reply to a push request: result and type plus a PushInfo payload class that declares
 * no fields.
 */
package com.dradato.futejia.bean;

/**
 * 推送信息的数据
 * 
 * 
 */
public class PushInfoBean {

	public String result, type;
	// 推送返回的数据
	public PushInfo data;

	// 解析data的数据
	public class PushInfo {

	}

	@Override
	public String toString() {
		return "PushInfoBean [data=" + data + ", result=" + result + ", type="
				+ type + "]";
	}

}
