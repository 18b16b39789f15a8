package com.galdalix.http;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Creates the HTTP clients used to reach the activation, update and report servers. The client
 * honours the JVM's proxy settings, and callers may use getParams() and
 * getConnectionManager().shutdown() on it.
 */
public final class DDHTTP {

	private static final int CONNECT_TIMEOUT = 15000;
	private static final int SOCKET_TIMEOUT = 60000;

	@SuppressWarnings("deprecation")
	public static HttpClient createClient() {
		SystemDefaultHttpClient client = new SystemDefaultHttpClient();
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		return client;
	}

	private DDHTTP() {
	}
}
