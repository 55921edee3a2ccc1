/*
 * Holds the reply to a feedback request: result and type strings plus an Advice payload class that
 * declares no fields.
 */
package com.dradato.futejia.bean;

/**
 * 意见反馈的数据
 * 
 * 
 */
public class AdviceBean {

	public String result, type;
	// 反馈返回的数据
	public Advice data;

	// 解析data的数据
	public class Advice {

	}

	@Override
	public String toString() {
		return "AdviceBean [data=" + data + ", result=" + result + ", type="
				+ type + "]";
	}

}
