/*
 * Reads and writes strings in the "<package>-uuid" preferences file, the file BackupAgent
 * registers for backup, and asks for a backup after each successful write.
 */
package com.calvotor.ChronicleUtils.backup;

import android.content.Context;

import com.calvotor.chainchronicle.DebugUtil;

public class PrefUUID {
	private static final String PREF_SUFFIX = "-uuid";

	public static String getString(String key, String defaultValue) {
		String packageName = BackupManagerUtil.getPackageName();
		if (packageName == null) {
			DebugUtil.Log.d("Unity", "must call BackupManagerUtil#initialize");
			// Returns null here rather than defaultValue, unlike the other failure paths.
			return null;
		}
		SharedPref pref = BackupManagerUtil.getSharedPref(packageName + PREF_SUFFIX, Context.MODE_PRIVATE);
		if ((null != pref) && pref.contains(key)) {
			return pref.getString(key, defaultValue);
		} else {
			return defaultValue;
		}
	}
	public static boolean putString(String key, String value) {
		String packageName = BackupManagerUtil.getPackageName();
		if (packageName == null) {
			DebugUtil.Log.d("Unity", "must call BackupManagerUtil#initialize");
			return false;
		}
		SharedPref pref = BackupManagerUtil.getSharedPref(packageName + PREF_SUFFIX, Context.MODE_PRIVATE);
		if (null != pref) {
			boolean bResult = pref.putString(key, value);
			// Only a committed write triggers a backup request, so a failed commit leaves backup
			// scheduling untouched.
			if (bResult) {
				BackupManagerUtil.requestBackup();
			}
			return bResult;
		} else {
			return false;
		}
	}
}
