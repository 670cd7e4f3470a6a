/*
 * Drives the Chat activity end to end. Each test resets Chat's static state with init, asks for
 * the window through Chat.open, then starts the activity that Texas requested with launched, and
 * works it by clicks, touches and adapter rows. What the window sends shows in scripts() as the
 * callback id 9 given to open, followed by the text. History, the draft, the quick phrases and the
 * at names all live in static state, so they carry from one open to the next within a test;
 * several tests check this by closing and reopening.
 */
package com.solnotec.texas;

import static org.junit.Assert.*;

import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.solnotec.texas.ida.R;

import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ChatTest extends StartedTexas {
	private Chat chat;

	/**
	 * The arguments are the normal hint, the loudspeaker hint, how many history lines to show, the
	 * loudspeaker count and the callback id.
	 */
	private void open(int numHistory, int speak) {
		Chat.open("say something", "say it loud", numHistory, speak, 9);
		chat = launched(Chat.class).get();
	}

	private <V extends View> V view(int id) {
		return chat.findViewById(id);
	}

	/**
	 * Builds a one-pointer event at x = 10 and the given y, with zero times and meta state, and
	 * dispatches it straight to the view.
	 */
	private static void touch(View view, int action, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
	}

	private static void press(View button) {
		touch(button, MotionEvent.ACTION_DOWN, 0);
		touch(button, MotionEvent.ACTION_UP, 0);
	}

	/**
	 * Asks the adapter for a fresh row view instead of a laid-out child, so rows can be read
	 * without a layout pass.
	 */
	private static View row(AdapterView<?> list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Joins the row's name text and message text; the expected strings show the " : " separator
	 * between the two.
	 */
	private static String line(AdapterView<?> list, int position) {
		View row = row(list, position);
		return ((TextView) row.findViewById(R.id.tv_userName)).getText() + ""
				+ ((TextView) row.findViewById(R.id.tv_chatMsg)).getText();
	}

	/**
	 * Passes the position as both the position and the id, as an item click listener receives
	 * them.
	 */
	private static void tap(AdapterView<?> list, int position) {
		list.performItemClick(row(list, position), position, position);
	}

	private void type(String text) {
		((EditText) view(R.id.et_sendmessage)).setText(text);
	}

	/**
	 * With three history lines and numHistory 2, only the newest two show, oldest first.
	 */
	@Test
	public void opensWithTheNewestHistoryTheHintAndTheLoudspeakerCount() throws InterruptedException {
		Chat.init();
		Chat.addNewMsg("ann", "one");
		Chat.addNewMsg("bob", "two");
		Chat.addNewMsg("cid", "three");
		// Pausing Texas first means the running check below holds only if opening Chat resumes the
		// engine's view.
		controller.pause();
		open(2, 3);
		AbsListView list = view(R.id.listview);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("bob : two", line(list, 0));
		assertEquals("cid : three", line(list, 1));
		assertEquals("say something", ((EditText) view(R.id.et_sendmessage)).getHint().toString());
		assertEquals("3", ((TextView) view(R.id.speak_num)).getText().toString());
		// The resume reaches the main looper from elsewhere, so the looper is idled until the view
		// reports running.
		waitFor(() -> Cocos2dxGLSurfaceView.getInstance().isRunning());
		assertTrue(Cocos2dxGLSurfaceView.getInstance().isRunning());
	}

	/**
	 * The send button is hidden while the field is empty and shown once it has text. Line breaks
	 * are dropped, so "hi\nthere" goes out as "hithere".
	 */
	@Test
	public void sendsTheTextWithoutLineBreaksAndNothingWhenEmpty() {
		Chat.init();
		open(10, 0);
		View send = view(R.id.btn_chat_send);
		assertEquals(View.GONE, send.getVisibility());
		type("hi\nthere");
		assertEquals(View.VISIBLE, send.getVisibility());
		send.performClick();
		assertEquals(View.GONE, send.getVisibility());
		type("again");
		((EditText) view(R.id.et_sendmessage)).onEditorAction(EditorInfo.IME_ACTION_SEND);
		send.performClick();
		idle();
		assertEquals(Arrays.asList("9 hithere", "9 again"), scripts());
	}

	/**
	 * Starting from a count of 1, pressing the loudspeaker switches the hint, the count's colour
	 * and the button image. Each line sent in this mode gets the "speak_" prefix, and after two
	 * sends the count reads 0, not a negative number. Pressing again returns to plain lines.
	 */
	@Test
	public void loudspeakerModeSendsSpeakLinesAndCountsDownToZero() {
		Chat.init();
		open(10, 1);
		View speaker = view(R.id.btn_speak);
		TextView count = view(R.id.speak_num);
		EditText input = view(R.id.et_sendmessage);
		press(speaker);
		assertEquals("say it loud", input.getHint().toString());
		// Loudspeaker mode colours the count 0xff26c4ff; plain mode returns it to 0xff333333, as
		// checked below.
		assertEquals(0xff26c4ff, count.getCurrentTextColor());
		assertEquals(Assets.pixel("res/chat/speaker-press.png"), Assets.pixel(speaker.getBackground()));
		type("a");
		view(R.id.btn_chat_send).performClick();
		type("b");
		view(R.id.btn_chat_send).performClick();
		assertEquals("0", count.getText().toString());
		press(speaker);
		assertEquals("say something", input.getHint().toString());
		assertEquals(0xff333333, count.getCurrentTextColor());
		type("c");
		view(R.id.btn_chat_send).performClick();
		idle();
		assertEquals(Arrays.asList("9 speak_a", "9 speak_b", "9 c"), scripts());
	}

	/**
	 * Without a list from the scripts there are 15 default phrases. set_quickArrayList takes a
	 * JSON array. A tap sends the phrase at that position.
	 */
	@Test
	public void quickPhrasesAreTheDefaultsOrTheScriptsOwn() {
		Chat.init();
		open(10, 0);
		AdapterView<?> quick = view(R.id.quick_listview);
		press(view(R.id.btn_quick));
		assertEquals(View.VISIBLE, quick.getVisibility());
		assertEquals(15, quick.getAdapter().getCount());
		tap(quick, 1);
		// Closes the first window so that the next open reads the new phrase list.
		Chat.close();

		Chat.set_quickArrayList("[\"gg\",\"nice hand\"]");
		// Neither the empty array nor text that is not JSON replaces the two-phrase list set just
		// above.
		Chat.set_quickArrayList("[]");
		Chat.set_quickArrayList("not json");
		open(10, 0);
		quick = view(R.id.quick_listview);
		press(view(R.id.btn_quick));
		assertEquals(2, quick.getAdapter().getCount());
		tap(quick, 1);
		idle();
		assertEquals(Arrays.asList("9 知道真相的我眼泪掉下来", "9 nice hand"), scripts());
	}

	/**
	 * The emotion grid holds 12 items. A tap on position 2 sends "emo_emotion_3", one more than
	 * the position. With no pokerface list set, the second tab sends "emotionCallback_2" and
	 * closes the window. Once set_emoList has named pokerface, the tab keeps the window open and a
	 * tap on position 4 sends "emo_pokerface_5".
	 */
	@Test
	public void emotionsSendTheirNameAndThePokerfaceTabNeedsTheScriptsList() {
		Chat.init();
		open(10, 0);
		AdapterView<?> grid = view(R.id.emo_gridView1);
		press(view(R.id.btn_emotion));
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(View.VISIBLE, view(R.id.layout).getVisibility());
		assertEquals(12, grid.getAdapter().getCount());
		tap(grid, 2);
		view(R.id.emo_but2).performClick();
		assertTrue(chat.isFinishing());

		Chat.set_emoList("[\"pokerface\"]");
		open(10, 0);
		grid = view(R.id.emo_gridView1);
		press(view(R.id.btn_emotion));
		view(R.id.emo_but2).performClick();
		assertFalse(chat.isFinishing());
		tap(grid, 4);
		idle();
		assertEquals(Arrays.asList("9 emo_emotion_3", "9 emotionCallback_2", "9 emo_pokerface_5"),
				scripts());
	}

	@Test
	public void theAtListAppendsANameOrToastsWhenTheRoomIsEmpty() {
		Chat.init();
		open(10, 0);
		AdapterView<?> players = view(R.id.at_listview);
		press(view(R.id.btn_at));
		assertEquals("房间没有其他玩家", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, players.getVisibility());
		Chat.close();

		open(10, 0);
		// Names can be added while the window is open, and the order they are added in sets the
		// row order.
		Chat.set_atNameArrayList("bob");
		Chat.set_atNameArrayList("ann");
		players = view(R.id.at_listview);
		type("hi ");
		press(view(R.id.btn_at));
		assertEquals(View.VISIBLE, players.getVisibility());
		assertEquals(2, players.getAdapter().getCount());
		tap(players, 1);
		assertEquals("hi @ann ", ((EditText) view(R.id.et_sendmessage)).getText().toString());
	}

	/**
	 * Incoming lines show in the order they arrive. A line of the form [emo-set-n] shows as an
	 * image with empty message text: emo images come from res/chat/emo and pokerface images from
	 * res/chat/pokerface. Pokerface images are laid out taller than they are wide. The lines stay
	 * in history and show again after a reopen.
	 */
	@Test
	public void incomingLinesAndEmotionImagesShowInTheListAndTheHistory() {
		Chat.init();
		open(10, 0);
		Chat.addNewMsg("carl", "hello");
		Chat.addNewMsg("dora", "[emo-emotion-3]");
		Chat.addNewMsg("eve", "[emo-pokerface-2]");
		AdapterView<?> list = view(R.id.listview);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("carl : hello", line(list, 0));
		assertEquals("dora : ", line(list, 1));
		View emotion = row(list, 1).findViewById(R.id.emo_img);
		assertEquals(Assets.pixel("res/chat/emo/3.png"), Assets.pixel(emotion.getBackground()));
		View pokerface = row(list, 2).findViewById(R.id.emo_img);
		assertEquals(Assets.pixel("res/chat/pokerface/2.png"), Assets.pixel(pokerface.getBackground()));
		assertTrue(pokerface.getLayoutParams().width < pokerface.getLayoutParams().height);
		Chat.close();

		open(10, 0);
		assertEquals("carl : hello", line((AdapterView<?>) view(R.id.listview), 0));
	}

	/**
	 * The back key, a tap on the message list and Chat.close each finish the window. The typed
	 * draft survives into the next open.
	 */
	@Test
	public void closesByBackKeyListTapOrScriptAndKeepsTheDraft() {
		Chat.init();
		open(10, 0);
		type("half a line");
		chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(chat.isFinishing());

		open(10, 0);
		assertEquals("half a line", ((EditText) view(R.id.et_sendmessage)).getText().toString());
		View list = view(R.id.listview);
		touch(list, MotionEvent.ACTION_DOWN, 100);
		// The tap's down half alone leaves the window open; only the up half closes it.
		assertFalse(chat.isFinishing());
		touch(list, MotionEvent.ACTION_UP, 100);
		assertTrue(chat.isFinishing());

		open(10, 0);
		Chat.close();
		assertTrue(chat.isFinishing());
	}
}
