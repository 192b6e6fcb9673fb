/*
 * Reports to the push service's counter server that the user opened a push message. The server's
 * address is the string resource pnote_counter_url; the id and key that InitializePnote2 gave
 * are sent with every report, off the UI thread.
 */
package com.calvotor.chainchronicle;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class PnoteUtil {
	private static String sId = null;
	private static String sKey = null;

	public static void setIDKey(String id, String key) {
		sId = id;
		sKey = key;
	}

	public static void sendMessageCounter(Context context, final String mid, final String uuid) {
		final String url = context.getString(R.string.pnote_counter_url);
		final String body = "id=" + encode(sId) + "&key=" + encode(sKey) + "&mid=" + encode(mid) + "&uuid=" + encode(uuid);
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					try (OutputStream out = connection.getOutputStream()) {
						out.write(body.getBytes(StandardCharsets.UTF_8));
					}
					int status = connection.getResponseCode();
					if (status != HttpURLConnection.HTTP_OK) {
						DebugUtil.Log.w("Unity", "PnoteUtil: counter answered " + status);
					}
				} catch (Exception e) {
					DebugUtil.Log.w("Unity", "PnoteUtil: counter unreachable", e);
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}).start();
	}

	private static String encode(String value) {
		return (value == null) ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
