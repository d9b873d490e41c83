/*
 * Reads and writes key-value pairs in the private SharedPreferences file USER_SETTINGS through the
 * application Context. Writes use commit, so they reach storage before returning and report
 * success as a boolean.
 */
package com.taltarel.shangkeduo.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.taltarel.shangkeduo.app.SKDApp;

public class SpUtils {

	public static SharedPreferences getPrefs(String name) {
		return getPrefsWithMode(name, Context.MODE_PRIVATE);
	}

	public static SharedPreferences getPrefsWithMode(String name, int mode) {  //Context.MODE_PRIVATE = 0
		return SKDApp.getInstance().getSharedPreferences(name, mode);
	}

	/** 向USER_SETTINGS中写入一对键值 */
	public static boolean putString(String key, String value) {
		SharedPreferences.Editor editor = getPrefs("USER_SETTINGS").edit();
		editor.putString(key, value);
		return editor.commit();
	}

	/** 向USER_SETTINGS中写入一对键值 */
	public static boolean putBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = getPrefs("USER_SETTINGS").edit();
		editor.putBoolean(key, value);
		return editor.commit();
	}

	/** 从USER_SETTINGS读取一个键值 */
	public static String get(String key) {
		// A missing key reads as an empty string, which SKDApp.isLoggedIn relies on.
		return getPrefs("USER_SETTINGS").getString(key, "");
	}

	/** 从USER_SETTINGS读取一个键值 */
	public static boolean getBoolean(String key, boolean defValue) {
		return getPrefs("USER_SETTINGS").getBoolean(key, defValue);
	}

	/** 从USER_SETTINGS删除一个键值 */
	public static void remove(String key){
		// The commit result is discarded, so callers cannot tell whether the removal was saved.
		getPrefs("USER_SETTINGS").edit().remove(key).commit();
	}
}
