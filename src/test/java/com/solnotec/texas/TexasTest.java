/*
 * Starts the Texas activity under Robolectric and checks what its start leaves behind: the splash
 * dialog shows, the engine view is the first child of the content view, the device id is synced,
 * and a wake lock is held. It also checks the answer to a Lua request-id callback, the first-run
 * desktop shortcut broadcast, and that the wake lock follows pause and resume.
 */
package com.solnotec.texas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.openudid.OpenUDID_manager;
import org.robolectric.shadows.ShadowPowerManager;

public class TexasTest extends StartedTexas {
	@Test
	public void startsWithSplashAndEngineViewAndHandsTheActivityOn() {
		assertTrue(Texas.mSplashDialog.isShowing());
		ViewGroup content = texas.findViewById(android.R.id.content);
		assertSame(Cocos2dxGLSurfaceView.getInstance(), content.getChildAt(0));
		assertTrue(OpenUDID_manager.isInitialized());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		// With no request_ids in the launch link, callback 3 receives -1 and is then released;
		// idle() runs the posted work before the calls are read.
		Texas.getRequestId(3);
		idle();
		assertEquals(Arrays.asList("3 -1", "release 3"), scripts());
	}

	@Test
	public void hideSplashScreenDismissesTheSplash() {
		android.app.Dialog splash = Texas.mSplashDialog;
		Texas.hideSplashScreen();
		assertFalse(splash.isShowing());
		assertNull(Texas.mSplashDialog);
	}

	@Test
	public void reportsTheFirstRequestIdOfTheLaunchLink() {
		// Of the comma-separated ids 111 and 222, only the first reaches the callback.
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("fb123://authorize?request_ids=111,222")));
		Texas.getRequestId(4);
		idle();
		assertEquals(Arrays.asList("4 111", "release 4"), scripts());
	}

	@Test
	public void addsTheDesktopShortcutOnTheFirstRunOnly() throws InterruptedException {
		// Lets the shortcut timers of the earlier starts run out, then starts as on a new install.
		Thread.sleep(2500);
		// Clearing the "first" preferences makes "isfrist" read as true by default, as on a new
		// install.
		texas.getSharedPreferences("first", 0).edit().clear().commit();
		shadowOf(texas.getApplication()).clearBroadcastIntents();
		start(new Intent(Intent.ACTION_MAIN));
		// The flag turning false shows that the shortcut step has run.
		waitFor(() -> !texas.getSharedPreferences("first", 0).getBoolean("isfrist", true));
		List<Intent> sent = shadowOf(texas.getApplication()).getBroadcastIntents();
		assertEquals(1, sent.size());
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.get(0).getAction());
		assertEquals("Texas", sent.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent launch = sent.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(Texas.class.getName(), launch.getComponent().getClassName());

		start(new Intent(Intent.ACTION_MAIN));
		// The wait covers the shortcut timer, so a late second broadcast would still be counted.
		Thread.sleep(2500);
		assertEquals(1, shadowOf(texas.getApplication()).getBroadcastIntents().size());
	}

	@Test
	public void pauseReleasesTheWakeLockAndResumeTakesItAgain() {
		// The lock taken at start is kept, so the same object can be checked after pause and after
		// resume.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		controller.pause();
		assertFalse(lock.isHeld());
		controller.resume();
		assertTrue(lock.isHeld());
	}
}
