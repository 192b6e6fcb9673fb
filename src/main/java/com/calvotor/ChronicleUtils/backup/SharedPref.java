/*
 * Wraps a SharedPreferences instance with get, contains and commit-based put calls, plus a name
 * and mode that are only stored and returned here. The wrapped instance is null until
 * setSharedPreferences is called, so every read or write needs it set first.
 */
package com.calvotor.ChronicleUtils.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class SharedPref {
	private SharedPreferences mSharedPref;
	private String prefName;
	private int prefMode;

	protected SharedPref() {
		prefName = "pref";
		prefMode = Context.MODE_PRIVATE;
		mSharedPref = null;
	}
	public boolean contains(String key) {
		return mSharedPref.contains(key);
	}
	public long getLong(String key, long defaultValue) {
		return mSharedPref.getLong(key, defaultValue);
	}
	public int getSharedPreferencesMode() {
		return prefMode;
	}
	public String getSharedPreferencesName() {
		return prefName;
	}
	public String getString(String key) {
		return mSharedPref.getString(key, null);
	}
	public String getString(String key, String defaultValue) {
		return mSharedPref.getString(key, defaultValue);
	}
	public boolean putLong(String key, long value) {
		Editor edit = mSharedPref.edit();
		if (null != edit) {
			edit.putLong(key, value);
			// commit writes synchronously and returns whether the write succeeded, which callers
			// pass up as their own result.
			return edit.commit();
		} else {
			return false;
		}
	}
	public boolean putString(String key, String value) {
		Editor edit = mSharedPref.edit();
		if (null != edit) {
			edit.putString(key, value);
			return edit.commit();
		} else {
			return false;
		}
	}
	protected void setSharedPreferences(SharedPreferences pref) {
		mSharedPref = pref;
	}
	public void setSharedPreferencesMode(int mode) {
		prefMode = mode;
	}
	public void setSharedPreferencesName(String name) {
		prefName = name;
	}
}
