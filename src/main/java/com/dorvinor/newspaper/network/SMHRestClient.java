package com.dorvinor.newspaper.network;

import com.dorvinor.newspaper.CONFIG;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The HTTP client of the app: posts forms to the edition server and opens the connections of the
 * downloads. The user agent set once applies to every request.
 */
public class SMHRestClient {
	private static String mUserAgent = null;

	public static void setUserAgent(String userAgent) {
		mUserAgent = userAgent;
	}

	/**
	 * opens a connection to the url with the user agent and the time outs set
	 */
	public static HttpURLConnection openConnection(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout((int) CONFIG.TIME_OUT_RETRIEVE_TASK);
		conn.setReadTimeout((int) CONFIG.TIME_OUT_RETRIEVE_TASK);
		if(mUserAgent != null) {
			conn.setRequestProperty("User-Agent", mUserAgent);
		}
		return conn;
	}

	/**
	 * posts the value URL-encoded in the form field formName and returns the body of the answer
	 * @throws IOException when the server can't be reached or does not answer 200
	 */
	public static String post(String url, String formName, String value) throws IOException {
		HttpURLConnection conn = openConnection(url);
		try {
			byte[] body = (URLEncoder.encode(formName, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")).getBytes("UTF-8");
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			if(conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " from " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] bytes = new byte[8192];
			int count;
			while((count = in.read(bytes)) != -1) {
				buffer.write(bytes, 0, count);
			}
			in.close();
			return buffer.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
