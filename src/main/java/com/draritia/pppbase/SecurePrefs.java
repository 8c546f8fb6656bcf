/*
 * Stores string values in an encrypted SharedPreferences file, opening it again on every get, put
 * or remove with an AES-256-GCM master key. If opening fails, the error is logged and the call
 * reports failure: put and remove return false, and get returns null, which is also what it
 * returns for an absent key. Writes use apply, so they reach disk asynchronously, and true only
 * means the file opened.
 */
package com.draritia.pppbase;

import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.draritia.PPPLakesRegionEMSGuidelines.R;

public class SecurePrefs {

	public static boolean remove(String key) {
		SharedPreferences sharedPreferences=openPrefs();
		if (sharedPreferences==null) {
			return false;
		}
		sharedPreferences.edit().remove(key).apply();
		return true;
	}

	public static String get(String key) {
		SharedPreferences sharedPreferences=openPrefs();
		if (sharedPreferences==null) {
			return null;
		}
		return sharedPreferences.getString(key,null);
	}

	/**
	 * The key and the file handle are rebuilt on every call; nothing is cached between calls.
	 */
	private static SharedPreferences openPrefs() {
		SharedPreferences sharedPreferences;
		try {
			MasterKey.Builder masterKeyBuilder=new MasterKey.Builder(Util.getContext());
			masterKeyBuilder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);
			MasterKey masterKey=masterKeyBuilder.build();
			sharedPreferences=EncryptedSharedPreferences.create(
				Util.getContext(),
				"shared_preferences.xml",
				masterKey,
				EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
				EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
			);
		} catch (Exception e) {
			Util.logError(Util.formatString(R.string.sharedPreferencesErrorLoggedOut,	e.getLocalizedMessage()));
			return null;
		}
		return sharedPreferences;
	}

	public static boolean put(String key, String value) {
		SharedPreferences sharedPreferences=openPrefs();
		if (sharedPreferences==null) {
			return false;
		}
		sharedPreferences.edit().putString(key,value).apply();
		return true;
	}
}
