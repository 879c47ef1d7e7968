/*
 * Creates the shared DefaultHttpClient on first request. The method is synchronized so that
 * concurrent first callers still get one instance.
 */
package com.at;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Holds the one HttpClient that ATTag sends its hits on.
 */
public class ATHttpManager {

	private static HttpClient httpClient;

	public static synchronized HttpClient getHttpManager() {
		if (httpClient == null)
			httpClient = new DefaultHttpClient();
		return httpClient;
	}
}
