/*
 * Drives the WebViewBridge popup through its static open and close calls and through the page's
 * "Bridge" object. Each test checks one path: sizing by type, page calls forwarded to the Lua
 * callback under the popup's callback id, email and Facebook sharing, closing, and the picture
 * strip. The strip tests serve pictures locally and pass them in with setArray before the popup
 * opens. They then drive touches and check the first slot's left margin. The expected lists use
 * the form "<id> <value>" and "release <id>", as the Lua bridge writes them.
 */
package com.solnotec.texas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solnotec.texas.ida.R;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class WebViewBridgeTest extends StartedTexas {
	/**
	 * These are the strip's six picture slots in order. strip(count) fills the first count of
	 * them.
	 */
	private static final int[] ITEMS = {R.id.gun_item1, R.id.gun_item2, R.id.gun_item3, R.id.gun_item4,
			R.id.gun_item5, R.id.gun_item6};
	private WebViewBridge popup;

	/**
	 * Each call starts a new popup activity and replaces popup, so the checks that follow use the
	 * latest one.
	 */
	private WebView open(int callbackId, int type) {
		WebViewBridge.open("http://127.0.0.1/page", callbackId, type);
		popup = launched(WebViewBridge.class).get();
		return popup.findViewById(R.id.webView);
	}

	/** Calls the page's Bridge as a WebView does: only methods marked @JavascriptInterface. */
	private static void js(String name, String... args) throws Exception {
		// WebViewBridge.webView refers to the most recently opened page. The first method with a
		// matching name that carries the annotation is invoked. A method without the annotation
		// counts as unreachable and fails the test.
		Object bridge = shadowOf(WebViewBridge.webView).getJavascriptInterface("Bridge");
		for (Method method : bridge.getClass().getMethods()) {
			if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)) {
				method.invoke(bridge, (Object[]) args);
				return;
			}
		}
		fail(name + " is not reachable from the page");
	}

	/**
	 * A value of -1 is MATCH_PARENT.
	 */
	private static String size(View view) {
		return view.getLayoutParams().width + "x" + view.getLayoutParams().height;
	}

	@Test
	public void opensThePageSizedByTypeWithAProgressBar() {
		WebView page = open(0, 0);
		assertEquals("http://127.0.0.1/page", shadowOf(page).getLastLoadedUrl());
		// Type 0 fills its parent in both directions.
		assertEquals("-1x-1", size(page));
		View progress = popup.findViewById(R.id.progressBar1);
		WebViewClient client = shadowOf(page).getWebViewClient();
		client.onPageStarted(page, "http://127.0.0.1/page", null);
		assertEquals(View.VISIBLE, progress.getVisibility());
		client.onPageFinished(page, "http://127.0.0.1/page");
		assertNotEquals(View.VISIBLE, progress.getVisibility());

		// Type 1 is 250x370 with the list_close button. Type 2 is 260x370 at the default screen
		// and 528x765 under w720dp-h1280dp, so its size follows the screen configuration.
		assertEquals("250x370", size(open(0, 1)));
		View close = popup.findViewById(R.id.btn_webview_close);
		assertEquals(R.drawable.list_close, shadowOf(close.getBackground()).getCreatedFromResId());
		assertEquals("260x370", size(open(0, 2)));
		RuntimeEnvironment.setQualifiers("w720dp-h1280dp");
		assertEquals("528x765", size(open(0, 2)));
	}

	@Test
	public void thePagesCallsReachTheScriptOnlyWhileACallbackIsSet() throws Exception {
		open(0, 0);
		// Under callback id 0 this call must not reach the scripts. The expected list starts with
		// "9 hello" to show that.
		js("call_bridge", "nothing");
		open(9, 0);
		js("call_bridge", "hello");
		js("update_coins");
		// The argument of goto_buy follows "?" in the message: goto_buy with 3 gives
		// call_lua_goto_buy?3.
		js("goto_buy", "3");
		js("goto_quickstart");
		js("showInvite");
		js("empty_hammer");
		idle();
		assertEquals(Arrays.asList("9 hello", "9 call_lua_update_coins", "9 call_lua_goto_buy?3",
				"9 call_lua_goto_quickstart", "9 call_lua_show_invite", "9 call_lua_empty_hammer"), scripts());
	}

	@Test
	public void sharesFromThePageAndTheFacebookResultComesBackUnderTheCallName() throws Exception {
		open(9, 0);
		// sharePF=[6] starts a chooser that wraps an email intent. The title and content
		// parameters become its subject and text.
		js("share", "invite?sharePF=[6]&title=Win&content=Come play&image=p.png&url=u");
		Intent chooser = shadowOf(texas).getNextStartedActivity();
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Win", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Come play", email.getStringExtra(Intent.EXTRA_TEXT));
		// A share with no query string starts nothing.
		js("share", "invite");
		assertNull(shadowOf(texas).getNextStartedActivity());
		// A "title" parameter with no "=" still yields an empty subject.
		js("share", "invite?sharePF=[6]&title&content=");
		email = shadowOf(texas).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("", email.getStringExtra(Intent.EXTRA_SUBJECT));

		signedInToFacebook("publish_actions");
		// With publish_actions granted, sharePF=[5] reports call_lua_share_money?1 and then
		// releases callback 9. The result arrives later, hence the wait.
		js("call_share", "x?sharePF=[5]&title=Win&content=Come play&image=p.png&url=u");
		waitFor(() -> scripts().size() == 2);
		assertEquals(Arrays.asList("9 call_lua_share_money?1", "release 9"), scripts());
	}

	@Test
	public void closingSendsTheCollectedTextThenCloseOnce() {
		open(9, 0);
		// The close button, the back key and WebViewBridge.close() each finish the popup. Each
		// then sends "<id> " (no text was collected here) followed by "<id> close". The second
		// close() adds nothing.
		popup.findViewById(R.id.btn_webview_close).performClick();
		assertTrue(popup.isFinishing());
		open(8, 0);
		popup.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(popup.isFinishing());
		open(7, 0);
		WebViewBridge.close();
		WebViewBridge.close();
		assertTrue(popup.isFinishing());
		idle();
		assertEquals(Arrays.asList("9 ", "9 close", "8 ", "8 close", "7 ", "7 close"), scripts());
	}

	private void strip(int count) throws InterruptedException {
		StringBuilder pics = new StringBuilder("[");
		StringBuilder urls = new StringBuilder("[");
		for (int i = 0; i < count; i++) {
			// Red steps by 40 per picture, so the six pictures differ and the highest value is
			// 200.
			serve("/pic" + i + ".png", 200, Assets.png(Color.rgb(40 * i, 100, 200)));
			pics.append(i == 0 ? "" : ",").append('"').append(url("/pic" + i + ".png")).append('"');
			urls.append(i == 0 ? "" : ",").append("\"http://127.0.0.1/link").append(i).append('"');
		}
		WebViewBridge.setArray(pics.append("]").toString(), urls.append("]").toString());
		open(9, 0);
		// The pictures load asynchronously, so the wait lasts until each filled slot is visible.
		waitFor(() -> Arrays.stream(ITEMS).limit(count)
				.allMatch(id -> popup.findViewById(id).getVisibility() == View.VISIBLE));
	}

	private ViewGroup.MarginLayoutParams first() {
		// The first slot's left margin follows the strip's scroll position.
		return (ViewGroup.MarginLayoutParams) popup.findViewById(ITEMS[0]).getLayoutParams();
	}

	@Test
	public void theStripCentresItemsThatFit() throws InterruptedException {
		strip(2);
		assertEquals(View.VISIBLE, popup.findViewById(ITEMS[0]).getVisibility());
		// Two items fit on the screen, so the strip is centred with a left margin of 85.
		assertEquals(85, first().leftMargin);
	}

	@Test
	public void theStripShowsEachPictureOpensItsLinkAndSnapsWhenDragged() throws InterruptedException {
		strip(6);
		for (int id : ITEMS) {
			assertEquals(View.VISIBLE, popup.findViewById(id).getVisibility());
			assertNotNull(popup.findViewById(id).getBackground());
		}
		popup.findViewById(ITEMS[2]).performClick();
		assertEquals("http://127.0.0.1/link2", shadowOf(WebViewBridge.webView).getLastLoadedUrl());

		View item = popup.findViewById(ITEMS[1]);
		// A drag of 200 px to the left over 200 ms makes the strip snap to the next item, at
		// margin -85. The snap is animated, hence the wait.
		item.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 10, 0));
		item.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, 200, 10, 0));
		item.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, 100, 10, 0));
		waitFor(() -> first().leftMargin == -85);
		assertEquals(-85, first().leftMargin);
		// The drag ends on an item: that is no tap. A tap after it is.
		popup.findViewById(ITEMS[3]).performClick();
		assertEquals("http://127.0.0.1/link2", shadowOf(WebViewBridge.webView).getLastLoadedUrl());
		// A down and an up at the same point on slot 1 count as a tap and load link1.
		item.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_DOWN, 10, 10, 0));
		item.dispatchTouchEvent(MotionEvent.obtain(0, 310, MotionEvent.ACTION_UP, 10, 10, 0));
		idle();
		assertEquals("http://127.0.0.1/link1", shadowOf(WebViewBridge.webView).getLastLoadedUrl());

		// A fast swipe right that ends at the first item snaps back to it.
		item.dispatchTouchEvent(MotionEvent.obtain(400, 400, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The finger moves 95 px in 50 ms.
		item.dispatchTouchEvent(MotionEvent.obtain(400, 450, MotionEvent.ACTION_MOVE, 105, 10, 0));
		item.dispatchTouchEvent(MotionEvent.obtain(400, 460, MotionEvent.ACTION_UP, 115, 10, 0));
		waitFor(() -> first().leftMargin == 0);
		assertEquals(0, first().leftMargin);
	}
}
