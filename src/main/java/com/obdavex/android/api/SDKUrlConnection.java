/*
 * Performs one blocking HTTP POST per call and reports every kind of failure the same way, as
 * null, which ConnectionQueue and LuaJavaBridge treat as not delivered.
 */
package com.obdavex.android.api;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class SDKUrlConnection {

	/**
	 * Applies to both connect and read, so one call can block for about 30 seconds before it gives
	 * up.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	/**
	 * Posts the form body to the URL. Returns the reply's body on HTTP 200, else null.
	 */
	public String doPost(String url, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MILLIS);
			conn.setReadTimeout(TIMEOUT_MILLIS);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			OutputStream os = conn.getOutputStream();
			os.write(body.getBytes(StandardCharsets.UTF_8));
			os.close();
			// Any other status, including 201 or 204, counts as a failure.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			String result = new String(is.readAllBytes(), StandardCharsets.UTF_8);
			is.close();
			return result;
		} catch (Exception e) {
			if (FYData.getInstance().isLoggingEnabled()) {
				Log.i(FYData.TAG, "post to " + url + " failed: " + e);
			}
			return null;
		} finally {
			if (conn != null) {
				// disconnect runs on success and failure alike.
				conn.disconnect();
			}
		}
	}
}
