/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity (the engine is not part of this project).
 * It creates the engine view from onCreateView(), shows it, pauses and resumes it with the
 * activity, and runs GL-thread tasks on the UI thread, since no renderer runs here.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	private Cocos2dxGLSurfaceView mGLSurfaceView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGLSurfaceView = onCreateView();
		setContentView(mGLSurfaceView);
	}

	public Cocos2dxGLSurfaceView onCreateView() {
		return new Cocos2dxGLSurfaceView(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGLSurfaceView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mGLSurfaceView.onPause();
	}

	public void runOnGLThread(Runnable runnable) {
		runOnUiThread(runnable);
	}
}
