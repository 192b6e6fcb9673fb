/*
 * Asks the UUID server for a new UUID. The request runs on its own thread with Apache HttpClient,
 * OrgResponseHandler reads the answer, and the listener gets the result code and the uuid.
 */
package jp.calvotor.rd1;

import android.content.ContentResolver;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class UUID {
	public static final int RESULT_SUCCESS = 1;
	public static final int RESULT_MAINTENANCE = 2;
	public static final int RESULT_ERROR = 0;

	private final OnCreateUUIDListener mListener;
	private final String mTitle;
	private final ContentResolver mContentResolver;

	public UUID(OnCreateUUIDListener listener, String title, String secretkey, String iv, TelephonyManager telephonyManager, ContentResolver contentResolver) {
		mListener = listener;
		mTitle = title;
		mContentResolver = contentResolver;
	}

	/**
	 * Posts the title and the device's id to url. The server answers a JSON object with "result"
	 * (1 success, 2 maintenance) and, on success, "uuid"; any other answer is an error.
	 */
	public void request(final String url, final int timeout_con, final int timeout_so) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int result = RESULT_ERROR;
				String uuid = null;
				RequestConfig config = RequestConfig.custom()
						.setConnectTimeout(timeout_con)
						.setSocketTimeout(timeout_so)
						.build();
				try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config).build()) {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("title", mTitle));
					params.add(new BasicNameValuePair("device", Settings.Secure.getString(mContentResolver, Settings.Secure.ANDROID_ID)));
					HttpPost post = new HttpPost(url);
					post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					OrgResponseHandler handler = new OrgResponseHandler();
					client.execute(post, handler);
					if (handler.getBody() != null) {
						JSONObject answer = new JSONObject(handler.getBody());
						result = answer.optInt("result", RESULT_ERROR);
						uuid = answer.optString("uuid", null);
					}
				} catch (Exception e) {
					result = RESULT_ERROR;
					uuid = null;
				}
				mListener.onCreateUUID(result, uuid);
			}
		}).start();
	}
}
