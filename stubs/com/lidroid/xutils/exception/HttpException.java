/*
 * Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: the error that a failed
 * request hands to RequestCallBack.onFailure.
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
	public HttpException(String message, Throwable cause) {
		super(message, cause);
	}
}
