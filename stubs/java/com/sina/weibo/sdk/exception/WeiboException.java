/*
 * Stand-in for the Sina Weibo SDK's WeiboException: the error a Weibo call ends with. Its message is
 * the error body (JSON) that ErrorInfo.parse reads.
 */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}
