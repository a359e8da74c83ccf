/*
 * Reads and writes strings in the private SharedPreferences file "pref"; putString uses commit, so
 * the value is written to disk before the call returns, and the calling thread blocks until then.
 */
package com.garnotra.ec.plusgoodpgl.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved text values, kept across restarts.
 */
public class PrefStore {
	private final SharedPreferences prefs;

	public PrefStore(Context context) {
		prefs = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
	}

	public String getString(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	public void putString(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}
}
