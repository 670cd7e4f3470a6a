/*
 * Stand-in for the Umeng analytics SDK (no served version has updateOnlineConfig): an analytics
 * service is not rebuilt here, so these calls do nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void updateOnlineConfig(Context context) {
	}

	public static void setDebugMode(boolean debug) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
