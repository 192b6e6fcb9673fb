/*
 * Stand-in for androidx.core.app.NotificationCompat, which Maven Central serves only as an AAR
 * that goes on no class path. Each call hands on to android.app.Notification.Builder.
 */
package androidx.core.app;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.Uri;

public class NotificationCompat {
	public static final int FLAG_AUTO_CANCEL = Notification.FLAG_AUTO_CANCEL;

	public static class Builder {
		final Notification.Builder mPlatform;

		@Deprecated
		public Builder(Context context) {
			this(context, null);
		}

		/**
		 * The channel goes straight to Notification.Builder(Context, String), which exists only
		 * from API 26, whereas the androidx builder takes a channel on every API level and ignores
		 * it below 26.
		 */
		public Builder(Context context, String channelId) {
			mPlatform = new Notification.Builder(context, channelId);
		}

		public Builder setContentTitle(CharSequence title) {
			mPlatform.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			mPlatform.setContentText(text);
			return this;
		}

		public Builder setContentIntent(android.app.PendingIntent intent) {
			mPlatform.setContentIntent(intent);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			mPlatform.setSmallIcon(icon);
			return this;
		}

		public Builder setTicker(CharSequence tickerText) {
			mPlatform.setTicker(tickerText);
			return this;
		}

		public Builder setLargeIcon(Bitmap icon) {
			mPlatform.setLargeIcon(icon == null ? null : Icon.createWithBitmap(icon));
			return this;
		}

		@SuppressWarnings("deprecation")
		public Builder setSound(Uri sound) {
			mPlatform.setSound(sound);
			return this;
		}

		@SuppressWarnings("deprecation")
		public Builder setDefaults(int defaults) {
			mPlatform.setDefaults(defaults);
			return this;
		}

		public Builder setStyle(Style style) {
			mPlatform.setStyle(style == null ? null : style.mPlatformStyle);
			return this;
		}

		public Notification build() {
			return mPlatform.build();
		}
	}

	public abstract static class Style {
		final Notification.Style mPlatformStyle;

		Style(Notification.Style platformStyle) {
			mPlatformStyle = platformStyle;
		}
	}

	public static class BigTextStyle extends Style {
		public BigTextStyle() {
			super(new Notification.BigTextStyle());
		}

		/** Binds the new style to the builder, as the androidx constructor does. */
		public BigTextStyle(Builder builder) {
			this();
			builder.setStyle(this);
		}

		public BigTextStyle bigText(CharSequence text) {
			((Notification.BigTextStyle) mPlatformStyle).bigText(text);
			return this;
		}

		public BigTextStyle setBigContentTitle(CharSequence title) {
			((Notification.BigTextStyle) mPlatformStyle).setBigContentTitle(title);
			return this;
		}
	}
}
