package com.dradato.futejia.bean;

/**
 * 验证码的解析bean
 * 
 * 
 */
public class VerificationCodeBean {
	// 返回的信息
	public String result;
	// 返回的类型
	public String type;
}
