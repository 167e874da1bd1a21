/*
 * Both public calls funnel into request: get sends no body, while post first form-encodes the map
 * and sends it as a POST body. request returns the UTF-8 body of a 2xx answer and null for any
 * other status or exception.
 */
package com.quarinia.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/** Blocking HTTP calls to the app's server; each returns the answer's body, or null when it fails. */
public final class ApiClient {

	public static String get(String url) {
		return request(url, null);
	}

	public static String post(String url, HashMap<String, String> params) {
		StringBuilder body = new StringBuilder();
		try {
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (body.length() > 0)
					body.append('&');
				// Keys and values are URL-encoded in UTF-8 and a null value goes as an empty
				// string, so {action=add_users, group_id=null} becomes action=add_users&group_id=
				// in the map's iteration order.
				body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
			}
		} catch (Exception e) {
			return null;
		}
		return request(url, body.toString());
	}

	private static String request(String url, String body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// Integer division keeps only the status class: 200 or 204 give 2 and pass, while 404
			// gives 4 and yields null.
			if (connection.getResponseCode() / 100 != 2)
				return null;
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			StreamUtils.copy(connection.getInputStream(), answer);
			return answer.toString("UTF-8");
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
