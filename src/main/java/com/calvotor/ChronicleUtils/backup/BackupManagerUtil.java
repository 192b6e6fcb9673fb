package com.calvotor.ChronicleUtils.backup;

import android.app.backup.BackupManager;
import android.content.Context;

/**
 * Holds the application context that the backed-up preference files are opened with, and asks
 * Android's backup service for a backup when one of them changes. Until initializeOnlyContext is
 * called, getPackageName and getSharedPref return null.
 */
public class BackupManagerUtil {
	private static Context sContext = null;

	public static boolean needInitialize() {
		return sContext == null;
	}

	public static void initializeOnlyContext(Context context) {
		sContext = context.getApplicationContext();
	}

	public static String getPackageName() {
		return (sContext == null) ? null : sContext.getPackageName();
	}

	public static SharedPref getSharedPref(String name, int mode) {
		if (sContext == null) {
			return null;
		}
		SharedPref pref = new SharedPref();
		pref.setSharedPreferencesName(name);
		pref.setSharedPreferencesMode(mode);
		pref.setSharedPreferences(sContext.getSharedPreferences(name, mode));
		return pref;
	}

	public static void requestBackup() {
		if (sContext != null) {
			new BackupManager(sContext).dataChanged();
		}
	}
}
