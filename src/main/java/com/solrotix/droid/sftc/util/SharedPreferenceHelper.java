/*
 * Static wrappers around Android SharedPreferences. Every call reopens the named preferences file
 * in private mode, then either writes one key and commits it synchronously, or reads one key with
 * a caller-supplied default. The overloads are chosen by the Java type of the value or default
 * argument, so the same type must be used for writing and for reading a key. GCM_PREFS is one file
 * name that callers can pass as sharedPrefsName.
 */
package com.solrotix.droid.sftc.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceHelper {

	/**
	 * Preferences file name; callers pass it as sharedPrefsName.
	 */
	public static final String GCM_PREFS = "com.solrotix.streakforcash.gcm_prefs";

	/**
	 * Every put overload follows the same steps: open the file, start an editor, put one key,
	 * commit. commit writes to disk on the calling thread before it returns.
	 */
	public static void putValueSharedPrefs(Context context,
			String sharedPrefsName, String key, boolean value) {
		SharedPreferences preferences = context.getSharedPreferences(
				sharedPrefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = preferences.edit();
		prefEditor.putBoolean(key, value);
		prefEditor.commit();

	}

	/**
	 * Overload resolution picks the stored type: 5 goes to this int version, 5L to the long one
	 * and 5f to the float one.
	 */
	public static void putValueSharedPrefs(Context context,
			String sharedPrefsName, String key, int value) {
		SharedPreferences preferences = context.getSharedPreferences(
				sharedPrefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = preferences.edit();
		prefEditor.putInt(key, value);
		prefEditor.commit();

	}

	public static void putValueSharedPrefs(Context context,
			String sharedPrefsName, String key, long value) {
		SharedPreferences preferences = context.getSharedPreferences(
				sharedPrefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = preferences.edit();
		prefEditor.putLong(key, value);
		prefEditor.commit();

	}

	public static void putValueSharedPrefs(Context context,
			String sharedPrefsName, String key, float value) {
		SharedPreferences preferences = context.getSharedPreferences(
				sharedPrefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = preferences.edit();
		prefEditor.putFloat(key, value);
		prefEditor.commit();
	}

	/**
	 * In the SharedPreferences editor, putString with a null value removes the key instead of
	 * storing null.
	 */
	public static void putValueSharedPrefs(Context context,
			String sharedPrefsName, String key, String value) {
		SharedPreferences preferences = context.getSharedPreferences(
				sharedPrefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = preferences.edit();
		prefEditor.putString(key, value);
		prefEditor.commit();

	}

	/**
	 * The default is returned only when the key is absent. If the key holds a value of another
	 * type, for example one written by the int overload, the typed getter throws
	 * ClassCastException.
	 */
	public static boolean getValueSharedPrefs(Context context,
			String sharedPrefsName, String key, boolean defaultValue) {
		SharedPreferences preferences = context.getSharedPreferences(
				sharedPrefsName, Context.MODE_PRIVATE);
		return preferences.getBoolean(key, defaultValue);
	}

	public static int getValueSharedPrefs(Context context,
			String sharedPrefsName, String key, int defaultValue) {
		SharedPreferences preferences = context.getSharedPreferences(
				sharedPrefsName, Context.MODE_PRIVATE);

		return preferences.getInt(key, defaultValue);
	}

	public static long getValueSharedPrefs(Context context,
			String sharedPrefsName, String key, long defaultValue) {
		SharedPreferences preferences = context.getSharedPreferences(
				sharedPrefsName, Context.MODE_PRIVATE);

		return preferences.getLong(key, defaultValue);
	}

	public static float getValueSharedPrefs(Context context,
			String sharedPrefsName, String key, float defaultValue) {
		SharedPreferences preferences = context.getSharedPreferences(
				sharedPrefsName, Context.MODE_PRIVATE);

		return preferences.getFloat(key, defaultValue);
	}

	/**
	 * The default may be null, which lets a caller tell an absent key from any stored string.
	 */
	public static String getValueSharedPrefs(Context context,
			String sharedPrefsName, String key, String defaultValue) {
		SharedPreferences preferences = context.getSharedPreferences(
				sharedPrefsName, Context.MODE_PRIVATE);

		return preferences.getString(key, defaultValue);
	}

	/**
	 * Tells a missing key apart from a stored value that happens to equal the default passed to a
	 * getter.
	 */
	public static boolean containsKey(Context context,
			String sharedPrefsName, String key) {
		SharedPreferences preferences = context.getSharedPreferences(
				sharedPrefsName, Context.MODE_PRIVATE);

		return preferences.contains(key);
	}

	/**
	 * SharedPreferences does not keep a strong reference to the listener, so the caller must hold
	 * one for as long as it wants callbacks.
	 */
	public static void registerOnSharedPrefsChangedListener(Context context,
			String sharedPrefsName,
			SharedPreferences.OnSharedPreferenceChangeListener changeListener) {
		SharedPreferences preferences = context.getSharedPreferences(
				sharedPrefsName, Context.MODE_PRIVATE);

		preferences.registerOnSharedPreferenceChangeListener(changeListener);
	}

	/**
	 * Removes every key in this one named file; other preferences files are untouched.
	 */
	public static void clearSharedPrefs(Context context,
			String sharedPrefsName) {
		SharedPreferences preferences = context.getSharedPreferences(
				sharedPrefsName, Context.MODE_PRIVATE);

		SharedPreferences.Editor prefEditor = preferences.edit();

		prefEditor.clear();
		prefEditor.commit();

	}

}
