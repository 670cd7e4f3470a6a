/*
 * Tests FeedbackChat. init(id) sets the id for paging requests and reports init under it.
 * open(name, picture, id) starts the window once, asks for the message list under its own id and
 * fetches the avatar from the picture URL in the background. Messages arrive as JSON arrays of
 * name, text, time and date rows through addNewMsg and addHistoryMsg. The window state is static,
 * so each test closes it afterwards.
 */
package com.solnotec.texas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.solnotec.texas.ida.R;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;

public class FeedbackChatTest extends StartedTexas {
	private FeedbackChat feedback;

	@After
	public void closeFeedback() {
		FeedbackChat.close();
	}

	private void open(String picture) {
		FeedbackChat.open("Ann", picture, 8);
		feedback = launched(FeedbackChat.class).get();
	}

	private <V extends View> V view(int id) {
		return feedback.findViewById(id);
	}

	/**
	 * Renders a row as the date and " | " (only when the date view is visible), followed by the
	 * name, message and time texts.
	 */
	private String row(int position) {
		AdapterView<?> list = view(R.id.listview);
		View row = list.getAdapter().getView(position, null, list);
		TextView date = row.findViewById(R.id.tv_date);
		return (date.getVisibility() == View.VISIBLE ? date.getText() + " | " : "")
				+ ((TextView) row.findViewById(R.id.tv_userName)).getText()
				+ ((TextView) row.findViewById(R.id.tv_chatMsg)).getText()
				+ ((TextView) row.findViewById(R.id.tv_time)).getText();
	}

	/** The avatar's width: 80 for the default res/img/m.png, 40 for the served picture. */
	private int avatarSize() {
		return ((BitmapDrawable) view(R.id.pciView).getBackground()).getBitmap().getWidth();
	}

	/**
	 * A 400-pixel downward drag on the list, which the tests expect to ask for the next older
	 * page.
	 */
	private void pull() {
		View list = view(R.id.listview);
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 400, 0));
		idle();
	}

	/**
	 * A second open while the window is up starts no new activity and sends nothing under its id
	 * 7. The background is five sixths of the display width, and an avatar that answers 404 leaves
	 * the 80-pixel default.
	 */
	@Test
	public void initAndOpenShowTheWindowOnceWithTheDefaultAvatar() throws InterruptedException {
		serve("/missing.png", 404, new byte[0]);
		FeedbackChat.init(5);
		open(url("/missing.png"));
		FeedbackChat.open("Bob", "", 7);
		idle();
		assertNull(shadowOf(texas).getNextStartedActivity());
		assertEquals("Ann", ((TextView) view(R.id.uname)).getText().toString());
		View background = view(R.id.feedback_bg);
		assertEquals(Assets.pixel("res/img/index/bg-feedback.png"), Assets.pixel(background.getBackground()));
		int width = texas.getWindowManager().getDefaultDisplay().getWidth();
		// For example, a 480-pixel display gives a width of 400.
		assertEquals(width * 5 / 6, background.getLayoutParams().width);
		// Gives the failing avatar download time to finish before the default is checked.
		Thread.sleep(300);
		idle();
		assertEquals(80, avatarSize());
		assertEquals(Arrays.asList("5 init", "8 open_feedback_list"), scripts());
	}

	@Test
	public void theAvatarIsReplacedOnceDownloaded() throws InterruptedException {
		serve("/ann.png", 200, Assets.png(Color.RED));
		FeedbackChat.init(5);
		open(url("/ann.png"));
		waitFor(() -> avatarSize() == 40);
		assertEquals(40, avatarSize());
	}

	/**
	 * The server holds the picture until the window has closed, so the download completes after
	 * close. The closed window's avatar still receives the picture, and nothing throws.
	 */
	@Test
	public void theAvatarArrivingAfterTheWindowClosedIsNoCrash() throws InterruptedException {
		byte[] red = Assets.png(Color.RED);
		CountDownLatch closed = new CountDownLatch(1);
		server.createContext("/late.png", exchange -> {
			try {
				closed.await();
			} catch (InterruptedException e) {
			}
			exchange.sendResponseHeaders(200, red.length);
			exchange.getResponseBody().write(red);
			exchange.close();
		});
		FeedbackChat.init(5);
		open(url("/late.png"));
		FeedbackChat.close();
		closed.countDown();
		waitFor(() -> avatarSize() == 40);
		assertEquals(40, avatarSize());
	}

	/**
	 * Clearing the static adapter recreates a fresh start. A message pushed then must be kept and
	 * shown in the first row when the window opens.
	 */
	@Test
	public void aMessagePushedBeforeTheWindowFirstOpensShowsWhenItOpens() throws Exception {
		// As on a fresh start: no window has been opened yet.
		Field adapter = FeedbackChat.class.getDeclaredField("chatAdapter");
		adapter.setAccessible(true);
		adapter.set(null, null);
		FeedbackChat.init(5);
		FeedbackChat.addNewMsg("[[\"Ann\",\"hi\",\"10:00\",\"2026-12-16\"]]");
		idle();
		open("");
		assertEquals("2026-12-16 | Annhi - 10:00", row(0));
	}

	/**
	 * The expected rows put the batch's second entry first. The next day's message comes last, and
	 * only the first row of each day shows its date.
	 */
	@Test
	public void newMessagesGoAtTheEndWithOneDateRowADay() {
		FeedbackChat.init(5);
		open("");
		FeedbackChat.addNewMsg("[[\"Ann\",\"hi\",\"10:00\",\"2026-12-16\"],[\"Bob\",\"yo\",\"10:05\",\"2026-12-16\"]]");
		FeedbackChat.addNewMsg("[[\"Ann\",\"next day\",\"09:00\",\"2026-12-17\"]]");
		idle();
		assertEquals("2026-12-16 | Bobyo - 10:05", row(0));
		assertEquals("Annhi - 10:00", row(1));
		assertEquals("2026-12-17 | Annnext day - 09:00", row(2));
	}

	/**
	 * Pulls ask the init id for pages 2 and then 3. The second of two pulls made before an answer
	 * asks for nothing. An older page goes above the existing rows, and an empty answer ends the
	 * paging, so the last pull asks for nothing.
	 */
	@Test
	public void pullingDownAsksForOlderPagesUntilTheHistoryEnds() {
		FeedbackChat.init(5);
		open("");
		FeedbackChat.addNewMsg("[[\"Ann\",\"now\",\"10:00\",\"2026-12-17\"]]");
		idle();
		pull();
		pull();
		FeedbackChat.addHistoryMsg("[[\"Bob\",\"old\",\"08:00\",\"2026-12-15\"]]");
		idle();
		assertEquals("2026-12-15 | Bobold - 08:00", row(0));
		assertEquals("2026-12-17 | Annnow - 10:00", row(1));
		pull();
		FeedbackChat.addHistoryMsg("");
		idle();
		pull();
		assertEquals(Arrays.asList("5 init", "8 open_feedback_list", "5 2", "5 3"), scripts());
	}

	/**
	 * Line breaks are dropped, and the second click, on the now-empty field, sends nothing.
	 */
	@Test
	public void sendsTheTextWithoutLineBreaksAndNothingWhenEmpty() {
		FeedbackChat.init(5);
		open("");
		((EditText) view(R.id.et_sendmessage)).setText("a\nb");
		view(R.id.btn_send).performClick();
		view(R.id.btn_send).performClick();
		idle();
		assertEquals(Arrays.asList("5 init", "8 open_feedback_list", "8 ab"), scripts());
	}

	/**
	 * The close button, the back key and FeedbackChat.close each finish the window, and the draft
	 * survives a reopen. A window opened after a close stays open.
	 */
	@Test
	public void closesByButtonBackKeyOrScriptAndKeepsTheDraft() {
		FeedbackChat.init(5);
		open("");
		((EditText) view(R.id.et_sendmessage)).setText("draft");
		view(R.id.closebut).performClick();
		assertTrue(feedback.isFinishing());

		open("");
		assertEquals("draft", ((EditText) view(R.id.et_sendmessage)).getText().toString());
		feedback.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(feedback.isFinishing());

		open("");
		FeedbackChat.close();
		assertTrue(feedback.isFinishing());
		open("");
		assertFalse(feedback.isFinishing());
	}
}
