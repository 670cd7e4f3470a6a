/*
 * Stand-in for the cocos2d-x engine's bridge to the Lua scripts, which run only in the engine.
 * Each call is logged under the tag "lua", so a run shows what reached the scripts.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
	public static int callLuaFunctionWithString(int luaFunctionId, String value) {
		Log.i("lua", luaFunctionId + " " + value);
		return 0;
	}

	public static int releaseLuaFunction(int luaFunctionId) {
		Log.i("lua", "release " + luaFunctionId);
		return 0;
	}
}
