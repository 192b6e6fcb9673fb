/*
 * Stand-in for Firebase's RemoteMessage: the data map of one push message. The push server's side
 * builds it with a Builder.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
	private final Map<String, String> mData;
	private final String mMessageType;

	RemoteMessage(Map<String, String> data, String messageType) {
		mData = Collections.unmodifiableMap(new HashMap<String, String>(data));
		mMessageType = messageType;
	}

	public Map<String, String> getData() {
		return mData;
	}

	public String getMessageType() {
		return mMessageType;
	}

	public static class Builder {
		private final Map<String, String> mData = new HashMap<String, String>();
		private String mMessageType;

		public Builder(String to) {
		}

		public Builder setData(Map<String, String> data) {
			mData.clear();
			mData.putAll(data);
			return this;
		}

		public Builder setMessageType(String messageType) {
			mMessageType = messageType;
			return this;
		}

		public RemoteMessage build() {
			return new RemoteMessage(mData, mMessageType);
		}
	}
}
