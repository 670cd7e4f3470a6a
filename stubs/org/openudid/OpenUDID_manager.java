/*
 * Stand-in for the OpenUDID library, a small working replacement: sync makes a random id for the
 * device once and keeps it in the app's preferences; isInitialized says whether it has one.
 */
package org.openudid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class OpenUDID_manager {
	private static final String PREFS = "openudid_prefs";
	private static final String KEY = "openudid";
	private static String openUDID;

	public static void sync(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		openUDID = prefs.getString(KEY, null);
		if (openUDID == null) {
			openUDID = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(KEY, openUDID).commit();
		}
	}

	public static boolean isInitialized() {
		return openUDID != null;
	}
}
