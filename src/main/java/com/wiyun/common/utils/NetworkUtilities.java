/*
 * Builds Apache HttpClients with connect and read timeouts set to one value; the pay code passes
 * 30000 ms.
 */
package com.wiyun.common.utils;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class NetworkUtilities {

	/**
	 * An HTTP client whose connect and read each time out after the given milliseconds.
	 */
	public static HttpClient createBetterHttpClient(int timeoutMillis) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, timeoutMillis);
		// The socket timeout bounds each wait for data, not the whole response, so a slow but
		// steady answer can take longer than timeoutMillis overall.
		HttpConnectionParams.setSoTimeout(params, timeoutMillis);
		return new DefaultHttpClient(params);
	}
}
