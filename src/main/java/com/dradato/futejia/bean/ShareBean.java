/*
 * Holds the reply to a share request: result and type strings plus a Share payload class that
 * declares no fields.
 */
package com.dradato.futejia.bean;

/**
 * 分享的数据
 * 
 */
public class ShareBean {

	public String result, type;
	// 分享返回的数据
	public Share data;

	// 解析data的数据
	public class Share {

	}

	@Override
	public String toString() {
		return "AdviceBean [data=" + data + ", result=" + result + ", type="
				+ type + "]";
	}

}
