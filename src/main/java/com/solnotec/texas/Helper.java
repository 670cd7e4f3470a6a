package com.solnotec.texas;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * Joins the Java side to the scripts: hands the main activity on to the bridge classes and passes
 * results to script handlers on the engine's GL thread.
 */
public class Helper {
	private static Cocos2dxActivity activity;

	/**The one place where the main activity is handed on to the bridge classes*/
	public static void setContext(Cocos2dxActivity _activity) {
		activity = _activity;
		Chat.setContext(_activity);
		FeedbackChat.setContext(_activity);
		WebViewBridge.setContext(_activity);
		MyShareSDK.setContext(_activity);
		PfUC.setContext(_activity);
	}

	/**
	 * Passes value to the script function callbackId. keep is true for handlers that are called
	 * again; otherwise the function is released after this call.
	 */
	public static void executeScriptHandler(final int callbackId, final String value, final boolean keep) {
		activity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callbackId, value);
				if (!keep) {
					Cocos2dxLuaJavaBridge.releaseLuaFunction(callbackId);
				}
			}
		});
	}

	/**Sets the engine's view going again after an overlay activity has paused it*/
	public static void doResume() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxGLSurfaceView.getInstance().onResume();
			}
		});
	}
}
