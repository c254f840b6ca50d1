/*
 * Supplies the Apache HTTP client's default SSLSocketFactory for HTTPS connections.
 */
package com.garrenor.lib;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * https请求使用的SSLSocketFactory
 */
public class MySSLSocketFactory {

	/**
	 * 使用系统信任的证书校验服务器
	 */
	public static SSLSocketFactory getFixedSocketFactory() {
		return SSLSocketFactory.getSocketFactory();
	}
}
