/*
 * Posts a UTF-8 form to a URL through HttpURLConnection and reads the whole reply body into a
 * string; every IOException is printed and turned into a null result.
 */
package com.garnotra.ec.plusgoodpgl.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Sends a form to a server and returns its answer as text.
 */
public class HttpClient {
	/**
	 * Posts the pairs form-encoded in UTF-8 (method 2, the only one the app uses) and returns
	 * the response body, or null when the request fails.
	 */
	public String request(String url, int method, List<NameValuePair> pairs) {
		HttpURLConnection connection = null;
		try {
			// Joins name=value pairs with '&', URL-encoding each part; the pairs a=1 and b="x y"
			// give "a=1&b=x+y", and an empty list posts an empty body.
			StringBuilder form = new StringBuilder();
			for (NameValuePair pair : pairs) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();

			// HttpURLConnection throws here on a 4xx or 5xx status, so those replies also end in
			// null rather than returning an error body.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
