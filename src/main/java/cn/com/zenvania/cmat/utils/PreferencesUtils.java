/*
 * Wraps one private SharedPreferences file: every getter returns the given default when the key is
 * absent, and every put opens an editor and commits one key. Reading a key with the wrong type
 * throws ClassCastException, as SharedPreferences does.
 */
package cn.com.zenvania.cmat.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SharedPreferences file of the given name; each put is committed at once.
 */
public class PreferencesUtils {
	private SharedPreferences mPreferences;

	public PreferencesUtils(Context context, String name) {
		mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String getString(String key, String defValue) {
		return mPreferences.getString(key, defValue);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return mPreferences.getBoolean(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return mPreferences.getInt(key, defValue);
	}

	public long getLong(String key, long defValue) {
		return mPreferences.getLong(key, defValue);
	}

	public void putString(String key, String value) {
		// commit writes synchronously on the calling thread; its boolean success result is
		// dropped.
		mPreferences.edit().putString(key, value).commit();
	}

	public void putBoolean(String key, boolean value) {
		mPreferences.edit().putBoolean(key, value).commit();
	}

	public void putInt(String key, int value) {
		mPreferences.edit().putInt(key, value).commit();
	}

	public void putLong(String key, long value) {
		mPreferences.edit().putLong(key, value).commit();
	}
}
