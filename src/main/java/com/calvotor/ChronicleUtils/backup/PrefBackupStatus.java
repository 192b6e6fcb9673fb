/*
 * Reads and writes long values in a "<package>-backupstatus" preferences file obtained from
 * BackupManagerUtil, where BackupAgent keeps its backup and restore times and counts.
 */
package com.calvotor.ChronicleUtils.backup;

import android.content.Context;

import com.calvotor.chainchronicle.DebugUtil;

public class PrefBackupStatus {
	private static final String PREF_SUFFIX = "-backupstatus";

	public static final String KEYNAME_BACKUP_LASTTIME = "BackupedTime";
	public static final String KEYNAME_BACKUP_COUNT = "BackupedCount";
	public static final String KEYNAME_RESTORE_LASTTIME = "RestoredLastTime";
	public static final String KEYNAME_RESTORE_COUNT = "RestoredLastCount";

	public static long getLong(String key, long defaultValue) {
		String packageName = BackupManagerUtil.getPackageName();
		// Without a package name nothing is read and the caller's default comes back.
		if (packageName == null) {
			DebugUtil.Log.d("Unity", "must call BackupManagerUtil#initialize");
			return defaultValue;
		}
		SharedPref pref = BackupManagerUtil.getSharedPref(packageName + PREF_SUFFIX, Context.MODE_PRIVATE);
		// A missing pref object and an absent key both yield defaultValue.
		if ((null != pref) && pref.contains(key)) {
			return pref.getLong(key, defaultValue);
		} else {
			return defaultValue;
		}
	}
	/**
	 * Returns false when the package name or preferences are unavailable, otherwise the result of
	 * the commit.
	 */
	public static boolean putLong(String key, long value) {
		String packageName = BackupManagerUtil.getPackageName();
		if (packageName == null) {
			DebugUtil.Log.d("Unity", "must call BackupManagerUtil#initialize");
			return false;
		}
		SharedPref pref = BackupManagerUtil.getSharedPref(packageName + PREF_SUFFIX, Context.MODE_PRIVATE);
		if (null != pref) {
			return pref.putLong(key, value);
		} else {
			return false;
		}
	}
}
