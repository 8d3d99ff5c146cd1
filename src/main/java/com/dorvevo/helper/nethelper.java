package com.dorvevo.helper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Static HTTP helpers. A failed connection throws; callers map that to their own error codes.
 */
public class nethelper {

	/**
	 * Returns the body of a 200 answer, or null for any other answer code.
	 */
	public static InputStream getFileStream(String url) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			return conn.getInputStream();
		}
		conn.disconnect();
		return null;
	}

	/**
	 * Asks with HEAD, so no body is fetched. True only for a 200 answer.
	 */
	public static boolean isRemoteFileExists(String url) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("HEAD");
		int code = conn.getResponseCode();
		conn.disconnect();
		return code == HttpURLConnection.HTTP_OK;
	}
}
