/*
 * Stand-in for the cocos2d-x engine's Cocos2dxGLSurfaceView: the engine's view, with no renderer.
 * onResume and onPause only record whether the engine runs.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	private static Cocos2dxGLSurfaceView instance;
	private boolean running;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		instance = this;
	}

	public static Cocos2dxGLSurfaceView getInstance() {
		return instance;
	}

	@Override
	public void onResume() {
		running = true;
	}

	@Override
	public void onPause() {
		running = false;
	}

	public boolean isRunning() {
		return running;
	}
}
