/*
 * Shows an Android chat panel over a Cocos2d-x game and moves chat text between the panel and the
 * game's script side. The game drives the static API. setContext and init must run first. open
 * then stores the hints, the history limit and the speaker count, and asks Texas to show the view.
 * addNewMsg appends incoming lines on the UI thread. History is kept in static lists, so it
 * outlives each activity instance, and onCreate rebuilds the visible list from it. Typed text,
 * quick phrases and emotion picks all go out through Helper.executeScriptHandler with the callback
 * id from open; close saves unsent text and clears that id.
 */
package com.solnotec.texas;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.solnotec.texas.chat.AtItem;
import com.solnotec.texas.chat.ChatEntity;
import com.solnotec.texas.chat.EmotionItem;
import com.solnotec.texas.chat.QuickChat;
import com.solnotec.texas.ida.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;

public class Chat extends Activity {
	/**
	 * Static, so the text still held by the last instance can be read by close() after the
	 * activity is gone.
	 */
	private static EditText contentEditText = null;
	private static ListView chatListView = null;
	/**
	 * Set only at the end of onCreate and cleared by close(). Until then, close() does nothing but
	 * reset the callback id.
	 */
	public static Chat instance;
	private Button atButton = null;
	private Button emotionButton = null;
	private Button sendBut = null;
	private static ChatAdapter chatAdapter = null;
	/**
	 * Script-side handler id passed with every outgoing message. It comes from open() and is reset
	 * to 0 on close.
	 */
	public static int s_callbackId = 0;
	public static String contentUncompleted = ""; //未完成的聊天
	public static int speak_num = 0;  //房间系统喇叭数量
	public static int emo_index = 1;  //表情包分类   默认为 1     其他为 2
	/**
	 * Names offered by the @ button. It is null until the first open(), so set_atNameArrayList
	 * needs open() to have run first.
	 */
	private static List<String> atNameArrayList = null;
	
	static String[] defaultQuick = {"这画面太美，我不敢看！",
		"知道真相的我眼泪掉下来",
		"信息量好大...",
		"大家浪起来！",
		"我有牌，谁跟谁死",
		"有种跟啊",
		"看牌是需要花钱的！",
		"一点小钱，那都不是事儿...",
		"不要走！决战到天亮！",
		"我已经看穿你的牌了，放弃吧",
		"搏一搏，单车变摩托！",
		"赌一赌，回家卖红薯…",
		"快点啊。我等的花都谢了…",
		"求白！白了就去睡觉",
		"一把回到解放前"};
	/**
	 * The fixed-size view over defaultQuick holds until set_quickArrayList receives a non-empty
	 * JSON array.
	 */
	private static List<String> quickArrayList = Arrays.asList(defaultQuick);
	private static Cocos2dxActivity cocosActivity;
	private ListView atListView,quickListView;
	private GridView emoGridView;
	/**
	 * Each entry is a two-element JSONArray of [user name, message]. Entries are only ever
	 * appended, and open() trims the list to the newest ones.
	 */
	private static List<JSONArray> historyList;
	/**
	 * The rows shown by ChatAdapter. initData refills it from historyList, and addNewMsg appends
	 * to it while an adapter exists.
	 */
	private static List<ChatEntity> chatList;
	private LinearLayout emoButLayout;
	/**
	 * The row touch listener writes down_x, up_x and up_y here. Its own down_y and up_y fields
	 * shadow these.
	 */
	float down_x;
	float down_y;
	float mv_y;
	float up_x;
	float up_y;
	
	/**
	 * Must run before the activity is created, because initData sizes the emotion tab buttons with
	 * scale. For example, a display 1280 px wide gives scale 2.0.
	 */
	public static void setContext(Cocos2dxActivity activity) {
		cocosActivity = activity;
		scale =  cocosActivity.getWindowManager().getDefaultDisplay().getWidth() / 640f;  // 当前屏幕宽度／640f
	}
	
	/**
	 * Replaces both lists, so anything recorded earlier is dropped. addNewMsg and open read
	 * historyList, so this must run before either of them.
	 */
	public static void init() {
		historyList = new ArrayList<JSONArray>();
		chatList = new ArrayList<ChatEntity>();
	}
	
	private static String hint1;
	private static String hint2;
	/**
	 * Expects init() to have run; numHistory caps how many past lines the next chat view shows.
	 */
	public static void open(String ihint1, String ihint2, int numHistory,int speak , int callbackId) {
		// Keeps only the newest numHistory entries. For example, 30 entries with numHistory 20
		// keeps entries 10..29.
		if (historyList.size() > numHistory) {
		    historyList = historyList.subList(historyList.size() - numHistory, historyList.size());
		}

		// A new view starts scrolled to the bottom for new lines until the user drags the list.
		isMove = false;
		atNameArrayList = null;
		// Each open starts an empty @ list, which set_atNameArrayList then refills for the current
		// room.
		atNameArrayList = new ArrayList<String>();
		hint1 = ihint1;
		hint2 = ihint2;
		
		// The value on entry; send() lowers it as speaker messages go out.
		speak_num = speak;
		
		// Texas handles this message and shows the chat view. instance stays null until that
		// activity's onCreate finishes.
		Texas.instance.sendMessage(Texas.gotoChatView);
		s_callbackId = callbackId;
		// Helper.doResume runs on a Timer thread 500 ms after open() returns, not on the UI
		// thread. The timer then ends its thread.
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				Helper.doResume();
				timer.cancel();
			}
		};
		timer.schedule(task, 500);
	}
	
	/**
	 * Appends without checking for duplicates, so adding the same name twice lists it twice in the
	 * @ picker.
	 */
	public static void set_atNameArrayList(String at_name) {
		atNameArrayList.add(at_name);
	}
	
	private static List<String> emoArrayList = null;
	/**
	 * Takes a JSON array of strings that names the enabled emotion sets. isShowEmo looks for
	 * "pokerface" in it. Bad JSON or an empty array leaves the previous list in place.
	 */
	public static void set_emoList (String emoList) {
		try {
			JSONArray json = new JSONArray(emoList);
			if(json != null && json.length() > 0) {
				emoArrayList = null;
				emoArrayList = new ArrayList<String>();
				for(int i = 0 ; i < json.length() ; i++){
					emoArrayList.add(json.getString(i));
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Swaps in new quick phrases from a JSON array of strings, such as ["hi","bye"]. Bad JSON or
	 * an empty array keeps the current phrases, including the built-in defaults.
	 */
	public static void set_quickArrayList (String newMsg) {
		try {
			JSONArray json = new JSONArray(newMsg);
			if(json != null && json.length() > 0) {
				quickArrayList = null;
				quickArrayList = new ArrayList<String>();
				for(int i = 0 ; i < json.length() ; i++){
					quickArrayList.add(json.getString(i));
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	public static void close() {
		if (instance != null) {
			// Saved so the next onCreate can put the unsent text back into the input box.
			contentUncompleted = contentEditText.getText().toString();
			instance.finish();
			instance = null;
		}
		// Cleared even when no view is open, so later sends use id 0 until the next open().
		s_callbackId = 0;
	}
	
	/**
	 * May be called from any thread; the work is posted to the game activity's UI thread, since it
	 * touches the list view.
	 */
	public static void addNewMsg(final String uname, final String msg) {
		 cocosActivity.runOnUiThread(new Runnable() {
		    	@Override
		        public void run() {
		    		JSONArray mhistoryJson;
		    		try {
		    			mhistoryJson = new JSONArray();
		    			mhistoryJson.put(String.valueOf(uname));
		    			mhistoryJson.put(String.valueOf(msg));
		    			// Always recorded, so the line also shows in views opened later.
		    			historyList.add(mhistoryJson);
		    			String historyUserName = mhistoryJson.getString(0) + " : ";
		                String historyContent = mhistoryJson.getString(1);
		                // chatAdapter stays null until the first view is created. Before that, the
		                // line only goes into historyList.
		                if (chatAdapter != null) {
		                	ChatEntity chatEntity = new ChatEntity();
		    				chatEntity.setUserName(historyUserName);
		    				chatEntity.setContent(historyContent);
		    				chatList.add(chatEntity);
		                    chatAdapter.notifyDataSetChanged();
		                    // Skip the jump to the newest row while the user is dragging the list,
		                    // so scrolling back is not interrupted.
		                    if (isMove == false)
		                    	chatListView.setSelection(chatList.size() - 1);
		                }
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
		        }
		    });
	}

	private boolean isSpeak;
	private View speakButton;
	private TextView speakNum;
	private Button quickButton;
	private static float scale;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(R.style.Transparent);
		setContentView(R.layout.main);
		
		ListView layoutView = (ListView)findViewById(R.id.listview);
		// Drags the chat list and handles taps on it. A vertical move of more than 90 px hides the
		// soft keyboard. The listener returns false, so the ListView still scrolls.
		layoutView.setOnTouchListener(new OnTouchListener() {
    		float down_y;
    		float up_y;
            // down_y and up_y here are this listener's own fields and hide the activity's fields
            // of the same name.
            public boolean onTouch(View v, MotionEvent event) {
            	int eventaction = event.getAction();
            	switch (eventaction) {
                case MotionEvent.ACTION_DOWN:
                    down_x = event.getX();
                    down_y = event.getY( );  //得到Y坐标值
       				break;
                case MotionEvent.ACTION_MOVE:
                	isMove = true;
                	if(Math.abs(event.getY() - down_y) > 90) {
                		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
                		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                	}
                	break;
                case MotionEvent.ACTION_UP:
                	up_x = event.getX();
                    up_y = event.getY();
                    isMove = false;
                    break;
            	}
            	// Runs for every touch event. It compares the last down Y with the last up Y held
            	// in this listener, and when they differ by less than 0.05 px the chat closes.
            	if(Math.abs(down_y - up_y) < 0.05f) {
            		close();
            	}
            	return false;
            }
        });
		// initView must run before initData, which uses chatListView, emoGridView, emo_but1 and
		// emo_but2 found there.
		initView();
		initData();
		// Set last, so static calls that check instance treat the view as open only once it is
		// fully built.
		instance = this;
	}
	

	private void initData() {
		JSONArray mhistoryJson;
		try {
			// Builds a JSON array from the history list, with one inner [name, message] array per
			// row; getJSONArray(i) then reads each pair back.
			mhistoryJson = new JSONArray(historyList);
			// Cleared first, because chatList is static and still holds the rows of the previous
			// instance.
			chatList.clear();
			for(int i = 0; i < mhistoryJson.length(); i++) {
				String historyUserName = mhistoryJson.getJSONArray(i).getString(0) + " : ";
	            String historyContent = mhistoryJson.getJSONArray(i).getString(1);
	            ChatEntity chatEntity = new ChatEntity();
				chatEntity.setContent(historyContent);
				chatEntity.setUserName(historyUserName);
				chatList.add(chatEntity);
			}
			Log.i("echo--->", "" + chatList);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		
		chatAdapter = new ChatAdapter(this, chatList);
		chatListView.setAdapter(chatAdapter);
		
		mEmotionItem = new EmotionItem(this);
		// Every panel starts with a count of 0. The emotion, @ and quick buttons set the count of
		// the panel they show and zero the others.
		mEmotionItem.setCount(0);
		emoGridView.setAdapter(mEmotionItem);
		emoGridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				// The sent tag joins set, cell and a 1-based number. For example, the third cell
				// with emo_index 2 sends "emo_pokerface_3".
				String emoType = "emotion";
				if (emo_index == 2) {
					emoType = "pokerface";
				}
				String emoString = emoType + "_" + (index+1);
				Helper.executeScriptHandler(s_callbackId, "emo_"+emoString, true);
			}
       	});
		
		mQuickChat = new QuickChat(this,quickArrayList);
		mQuickChat.setCount(0);
		quickListView.setAdapter(mQuickChat);
		quickListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Blank phrases are skipped; a phrase is sent to the script as it is, with no text
				// typed.
				if(quickArrayList.size() > position && !quickArrayList.get(position).equals("")) {
					String send = quickArrayList.get(position);
					Helper.executeScriptHandler(s_callbackId, send, true);
				}
			}
       	});
        
        mAtItem = new AtItem(this, atNameArrayList);
        mAtItem.setCount(0);
        atListView.setAdapter(mAtItem);
        atListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(atNameArrayList.size() > position && !atNameArrayList.get(position).equals("")) {
					// A name "Tom" adds "@Tom " to the text already typed.
					String at_uname =  "@" + atNameArrayList.get(position) + " ";
					contentEditText.setText(contentEditText.getText().toString() + at_uname);
					// A result of under 11 characters puts the cursor at the end; a longer one
					// puts it at the start.
					if(contentEditText.length() < 11)
						contentEditText.setSelection(contentEditText.length()); 
					else 
						contentEditText.setSelection(0);
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
					// Toggles the keyboard, which shows it after the @ or emotion panels have
					// hidden it.
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
       	});
        
        emoButLayout.setVisibility(View.GONE);
        emo_index = 1;
        // The first tab shows the 12 default emotions with no row gap. It swaps the two tab images
        // so the first one looks selected.
        emo_but1.setOnClickListener(new OnClickListener() {
        	@Override
			public void onClick(View v) {
				emoGridView.setVerticalSpacing(0);
				emo_index = 1;
				mEmotionItem.setCount(12);
				mEmotionItem.notifyDataSetChanged();
				try {
					InputStream in = Texas.instance.getAssets().open("res/chat/pokerface/emo_but1.png");
					Bitmap atbg = BitmapFactory.decodeStream(in);
					in.close();
					BitmapDrawable atbbg = new BitmapDrawable(atbg);
					emo_but1.setBackgroundDrawable(atbbg);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				try {
					InputStream in = Texas.instance.getAssets().open("res/chat/pokerface/emo_but2_p.png");
					Bitmap atbg = BitmapFactory.decodeStream(in);
					in.close();
					BitmapDrawable atbbg = new BitmapDrawable(atbg);
					emo_but2.setBackgroundDrawable(atbbg);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
       
        emo_but2.setOnClickListener(new OnClickListener() {
        	@Override
			public void onClick(View v) {
				// The pokerface set opens only when set_emoList named it. Otherwise the script is
				// sent "emotionCallback_2" and the chat closes.
				if ( isShowEmo("pokerface") ) {
					// The 50 px gap is used only on this tab; tapping the first tab or building
					// the view sets it back to 0.
					emoGridView.setVerticalSpacing(50);
					emo_index = 2;
					mEmotionItem.setCount(12);
					mEmotionItem.notifyDataSetChanged();

					try {
						InputStream in = Texas.instance.getAssets().open("res/chat/pokerface/emo_but1_p.png");
						Bitmap atbg = BitmapFactory.decodeStream(in);
						in.close();
						BitmapDrawable atbbg = new BitmapDrawable(atbg);
						emo_but1.setBackgroundDrawable(atbbg);
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					try {
						InputStream in = Texas.instance.getAssets().open("res/chat/pokerface/emo_but2.png");
						Bitmap atbg = BitmapFactory.decodeStream(in);
						in.close();
						BitmapDrawable atbbg = new BitmapDrawable(atbg);
						emo_but2.setBackgroundDrawable(atbbg);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				else {
					Helper.executeScriptHandler(s_callbackId, "emotionCallback_2", true);
					close();
				}
        	}
        });
        // The first tab starts out selected: emo_but1 gets the plain image and emo_but2 the "_p"
        // one, as on a tap of the first tab.
        try {
			InputStream in = Texas.instance.getAssets().open("res/chat/pokerface/emo_but1.png");
			Bitmap atbg = BitmapFactory.decodeStream(in);
			in.close();
			BitmapDrawable atbbg = new BitmapDrawable(atbg);
			emo_but1.setBackgroundDrawable(atbbg);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			InputStream in = Texas.instance.getAssets().open("res/chat/pokerface/emo_but2_p.png");
			Bitmap atbg = BitmapFactory.decodeStream(in);
			in.close();
			BitmapDrawable atbbg = new BitmapDrawable(atbg);
			emo_but2.setBackgroundDrawable(atbbg);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Tab sizes follow a 640 px wide design scaled to the screen. With scale 2.0, each tab is
		// 188 x 150 px and the row is 150 px high.
		ViewGroup.LayoutParams bgParams =  emo_but1.getLayoutParams();
		bgParams.width = (int)(94*scale);
		bgParams.height = (int)(75*scale);
		emo_but1.setLayoutParams(bgParams);
		
		ViewGroup.LayoutParams bgParams2 =  emo_but2.getLayoutParams();
		bgParams2.width = (int)(94*scale);
		bgParams2.height = (int)(75*scale);
		emo_but2.setLayoutParams(bgParams2);
		
		LinearLayout layout =  (LinearLayout)findViewById(R.id.emo_but_layout);
		ViewGroup.LayoutParams bgParams3 =  layout.getLayoutParams();
		bgParams3.height = (int)(75*scale);
		layout.setLayoutParams(bgParams3);
		
		emoGridView.setVerticalSpacing(0);
	}
	
	/**
	 * Returns true when any entry in emoArrayList equals tag. It returns false while set_emoList
	 * has not run yet.
	 */
	private boolean isShowEmo(String tag) {
		boolean isPokerface = false;
		if (emoArrayList != null && emoArrayList.size() >= 0) {
			for (int i = 0; i < emoArrayList.size(); i++) {
				if (emoArrayList.get(i).equals(tag))
					isPokerface = true;
			}
		}
		return isPokerface;
	}
	
	/**
	 * Static, so addNewMsg, a static method, can read it. It is true from the first move of a drag
	 * until the finger lifts, and open() clears it.
	 */
	private static boolean isMove = false;
	private Button emo_but1;
	private Button emo_but2;
	private QuickChat mQuickChat;
	public EmotionItem mEmotionItem;
	private AtItem mAtItem;
	private void initView() {
		atListView = (ListView)findViewById(R.id.at_listview);
		quickListView = (ListView)findViewById(R.id.quick_listview);
		emoGridView = (GridView)findViewById(R.id.emo_gridView1);
		emoButLayout = (LinearLayout)findViewById(R.id.layout);
		// 初始化控件组件
		contentEditText = (EditText) findViewById(R.id.et_sendmessage);
		

		// The send action is also caught by the editor listener below, so the keyboard's send key
		// works like the send button.
		contentEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
		contentEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		// hint1 is the normal prompt; the speaker button swaps it for hint2 while speaker mode is
		// on.
		contentEditText.setHint(hint1);
		contentEditText.addTextChangedListener(new TextWatcher () {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The send button shows only while there is text, so send() is rarely reached with
				// an empty box.
				if(s != null && s.length() > 0) {
					sendBut.setVisibility(View.VISIBLE);
				}else {
					sendBut.setVisibility(View.GONE);
				}
			}
		});
		contentEditText.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean ret = false;
				if (actionId == EditorInfo.IME_ACTION_SEND ||
						(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					send();
					ViewGroup.LayoutParams bgParams = quickListView.getLayoutParams();
					// Collapses the quick phrase list, which the quick button opened to half the
					// screen height.
					bgParams.height = 0;
					quickListView.setLayoutParams(bgParams);
					ret = true;
				}
				return ret;
			}
		});
		
		chatListView = (ListView) findViewById(R.id.listview);
		
		atButton = (Button) findViewById(R.id.btn_at);
		atButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Press shows the pressed image and lift restores it; the panel logic runs only on
				// press.
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					try {
						InputStream in = Texas.instance.getAssets().open("res/chat/at-press.png");
						Bitmap atbg = BitmapFactory.decodeStream(in);
						in.close();
						BitmapDrawable atbbg = new BitmapDrawable(atbg);
						atButton.setBackgroundDrawable(atbbg);
						
					} catch (IOException e) {
						e.printStackTrace();
					}
					// With nobody else in the room, a toast is shown and the other panels stay as
					// they are.
					if(atNameArrayList == null || atNameArrayList.size() == 0) {
						Toast.makeText(Texas.instance, "房间没有其他玩家", Toast.LENGTH_SHORT).show();
					} else {
						ViewGroup.LayoutParams bgParams = quickListView.getLayoutParams();
						bgParams.height = 0;
						quickListView.setLayoutParams(bgParams);
						mEmotionItem.setCount(0);
						mEmotionItem.notifyDataSetChanged();
						emoButLayout.setVisibility(View.GONE);
						mQuickChat.setCount(0);
						mQuickChat.notifyDataSetChanged();
						mAtItem.setCount(atNameArrayList.size());
						mAtItem.notifyDataSetChanged();
						atListView.setVisibility(View.VISIBLE);
						quickListView.setVisibility(View.GONE);
						emoGridView.setVisibility(View.GONE);
						InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
						// getCurrentFocus() is used for the window token, so this step needs some
						// view in the activity to hold focus.
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					try {
						InputStream in = Texas.instance.getAssets().open("res/chat/at.png");
						Bitmap atbg = BitmapFactory.decodeStream(in);
						in.close();
						BitmapDrawable atbbg = new BitmapDrawable(atbg);
						atButton.setBackgroundDrawable(atbbg);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return false;
			}
		});
		
		speakNum = (TextView) findViewById(R.id.speak_num);
		speakNum.setTextColor(0xff333333);
		speakNum.setText(String.valueOf(speak_num));
		isSpeak = false;
		speakButton = (Button) findViewById(R.id.btn_speak);
		// Each press toggles speaker mode, which switches the hint, the counter colour and the
		// button image. send() reads the mode to decide how to tag messages.
		speakButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					String loopSpeakImg = "";
					
					if (isSpeak) {
						isSpeak = false;
						loopSpeakImg = "res/chat/speaker.png";
						contentEditText.setHint(hint1);
						speakNum.setTextColor(0xff333333);
						
					}else {
						isSpeak = true;
						loopSpeakImg = "res/chat/speaker-press.png";
						contentEditText.setHint(hint2);
						speakNum.setTextColor(0xff26c4ff);
					}
					try {
						InputStream in = Texas.instance.getAssets().open(loopSpeakImg);
						Bitmap speakbg = BitmapFactory.decodeStream(in);
						in.close();
						BitmapDrawable atbbg = new BitmapDrawable(speakbg);
						speakButton.setBackgroundDrawable(atbbg);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return false;
			}
		});
		
		emotionButton = (Button) findViewById(R.id.btn_emotion);
		emotionButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					try {
						InputStream in = Texas.instance.getAssets().open("res/chat/emotion-press.png");
						Bitmap bg = BitmapFactory.decodeStream(in);
						in.close();
						BitmapDrawable bbg = new BitmapDrawable(bg);
						emotionButton.setBackgroundDrawable(bbg);
					} catch (IOException e) {
						e.printStackTrace();
					}
					// The parameters are written back unchanged, so the quick list keeps whatever
					// height it last had.
					ViewGroup.LayoutParams bgParams = quickListView.getLayoutParams();
					quickListView.setLayoutParams(bgParams);
					// 12 cells, matching the 12 images per set loaded in ChatAdapter.
					mEmotionItem.setCount(12);
					mEmotionItem.notifyDataSetChanged();
					emoButLayout.setVisibility(View.VISIBLE);
					mAtItem.setCount(0);
					mAtItem.notifyDataSetChanged();
					mQuickChat.setCount(0);
					mQuickChat.notifyDataSetChanged();
					atListView.setVisibility(View.GONE);
					quickListView.setVisibility(View.GONE);
					emoGridView.setVisibility(View.VISIBLE);
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					try {
						InputStream in = Texas.instance.getAssets().open("res/chat/emotion.png");
						Bitmap bg = BitmapFactory.decodeStream(in);
						in.close();
						BitmapDrawable bbg = new BitmapDrawable(bg);
						emotionButton.setBackgroundDrawable(bbg);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return false;
			}
		});
		
		quickButton = (Button) findViewById(R.id.btn_quick);
		quickButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					try {
						InputStream in = Texas.instance.getAssets().open("res/chat/quick-press.png");
						Bitmap atbg = BitmapFactory.decodeStream(in);
						in.close();
						BitmapDrawable atbbg = new BitmapDrawable(atbg);
						quickButton.setBackgroundDrawable(atbbg);
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					ViewGroup.LayoutParams bgParams = quickListView.getLayoutParams();
					// The quick list gets half the height of the game activity's display.
					bgParams.height = Texas.instance.getWindowManager().getDefaultDisplay().getHeight() / 2;
					quickListView.setLayoutParams(bgParams);
					mAtItem.setCount(0);
					mAtItem.notifyDataSetChanged();
					mEmotionItem.setCount(0);
					emoButLayout.setVisibility(View.GONE);
					mEmotionItem.notifyDataSetChanged();
					mQuickChat.setCount(quickArrayList.size());
					mQuickChat.notifyDataSetChanged();
					atListView.setVisibility(View.GONE);
					quickListView.setVisibility(View.VISIBLE);
					emoGridView.setVisibility(View.GONE);
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					try {
						InputStream in = Texas.instance.getAssets().open("res/chat/quick.png");
						Bitmap atbg = BitmapFactory.decodeStream(in);
						in.close();
						BitmapDrawable atbbg = new BitmapDrawable(atbg);
						quickButton.setBackgroundDrawable(atbbg);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return false;
			}
		});
		
		sendBut = (Button) findViewById(R.id.btn_chat_send);
		sendBut.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	
		// Applies the plain button images. One IOException skips every image after it in this
		// block.
		try {
			InputStream in = Texas.instance.getAssets().open("res/chat/emotion.png");
			Bitmap bg = BitmapFactory.decodeStream(in);
			in.close();
			BitmapDrawable bbg = new BitmapDrawable(bg);
			emotionButton.setBackgroundDrawable(bbg);
			
			in = Texas.instance.getAssets().open("res/chat/at.png");
			Bitmap atbg = BitmapFactory.decodeStream(in);
			in.close();
			BitmapDrawable atbbg = new BitmapDrawable(atbg);
			atButton.setBackgroundDrawable(atbbg);
			
			in = Texas.instance.getAssets().open("res/chat/quick.png");
			Bitmap qbg = BitmapFactory.decodeStream(in);
			in.close();
			BitmapDrawable qatbbg = new BitmapDrawable(qbg);
			quickButton.setBackgroundDrawable(qatbbg);
			
			in = Texas.instance.getAssets().open("res/chat/speaker.png");
			Bitmap speakbg = BitmapFactory.decodeStream(in);
			in.close();
			BitmapDrawable speakbbg = new BitmapDrawable(speakbg);
			speakButton.setBackgroundDrawable(speakbbg);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Restores the text that close() saved; it is empty the first time.
		contentEditText.setText(contentUncompleted);
		contentEditText.setSelection(contentUncompleted.length()); 
		
		// These are looked up last, yet initData, which runs after initView, is the first code to
		// use them.
		emo_but1 = (Button)findViewById(R.id.emo_but1);
        emo_but2 = (Button)findViewById(R.id.emo_but2);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back closes the chat through close(), so the unsent text is saved, and the key is
		// reported as not handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	/**
	 * Sends what is typed, with CR and LF removed, so "a\nb" goes out as "ab". The box is cleared
	 * before the script call. In speaker mode the text is tagged "speak_", and the counter drops
	 * by one only while it is above 0.
	 */
	private void send() {
		String contentString = contentEditText.getText().toString();
		if (contentString.length() > 0) {
			Pattern lineBreaks = Pattern.compile("\r|\n");
			contentString = lineBreaks.matcher(contentString).replaceAll("");
			contentEditText.setText("");
			if (isSpeak) {
				if (speak_num > 0) {
					speak_num--;
					speakNum.setText(String.valueOf(speak_num));
				}
				Helper.executeScriptHandler(s_callbackId, "speak_" + contentString, true);
			}
			else {
				Helper.executeScriptHandler(s_callbackId, contentString, true);
			}
		}
	}
	
	/**
	 * Feeds chatList rows to the chat list view. Each row shows either plain text or one emotion
	 * image, and rows cannot be clicked.
	 */
	public class ChatAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<BitmapDrawable> imgs = null;
		private List<ChatEntity> chatList;
	    
		public boolean isEnabled(int position) {
			return false;    //返回false
		}
		
	    public ChatAdapter(Context context, List<ChatEntity> chatList) {
	    	this.chatList = chatList;
	    	inflater = LayoutInflater.from(context);
	    	initImg();
	    }
	    
	    /**
	     * Loads 12 default images and then 12 pokerface images into one list. getView picks the
	     * default image n at n-1 and the pokerface image n at n+11.
	     */
	    private void initImg() {
	    	imgs = new ArrayList<BitmapDrawable>();
	    	for (int i = 0; i < 12; i++) {
				String res = "res/chat/emo/" + (i+1) + ".png";
				BitmapDrawable bbg = null;
				try {
					InputStream in = Texas.instance.getAssets().open(res);
					Bitmap bg = BitmapFactory.decodeStream(in);
					in.close();
					bbg = new BitmapDrawable(bg);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// An image that fails to load is left out rather than stored as null.
				if (bbg != null) {
					imgs.add(bbg);
				}
			}	
	    	for (int i = 0; i < 12; i++) {
				String res = "res/chat/pokerface/" + (i+1) + ".png";
				BitmapDrawable bbg = null;
				try {
					InputStream in = Texas.instance.getAssets().open(res);
					Bitmap bg = BitmapFactory.decodeStream(in);
					in.close();
					bbg = new BitmapDrawable(bg);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (bbg != null) {
					imgs.add(bbg);
				}
			}	
	    }
	    
	    public int getCount() {
	        return chatList.size();
	    }

	    public Object getItem(int position) {
	        return chatList.get(position);
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	        ChatHolder chatHolder = null;
	        // Reuses the holder stored in a recycled row, so each row looks up its views only
	        // once.
	        if (convertView == null) {
	            chatHolder = new ChatHolder();
	            convertView = inflater.inflate(R.layout.chat_item, null);
	            chatHolder.contentTextView = (TextView) convertView.findViewById(R.id.tv_chatMsg);
	            chatHolder.userNameTextView = (TextView) convertView.findViewById(R.id.tv_userName);
	            chatHolder.emoImgView = (ImageView)convertView.findViewById(R.id.emo_img);
	            convertView.setTag(chatHolder);
	        } else {
	            chatHolder = (ChatHolder) convertView.getTag();
	        }

	        // Content shaped like "[emo-pokerface-3]" becomes an image. Splitting on "-" gives
	        // type "pokerface" and "3]", so the index is 3-1+12 = 14.
	        if (chatList.get(position).getContent().startsWith("[emo-") && chatList.get(position).getContent().endsWith("]")) {
	        	try {
	        		chatHolder.contentTextView.setText("");
	        		String[] strArray = chatList.get(position).getContent().split("-");
	        		String type = strArray[1];
	        		int index = Integer.parseInt(strArray[2].split("]")[0]);
	        		int typeInt = 0;     // 0- emo    1 - pokerface
	        		if (type.equals("pokerface")) {
	        			typeInt = 1;
	        		}
	        		// Pokerface images come after the 12 default ones, so the index moves up by
	        		// 12.
	        		index = index-1 + typeInt*12;
					chatHolder.emoImgView.setBackgroundDrawable(imgs.get(
							index));
					// Pokerface images get a width of 0.7333 of the row height, for example 110 px
					// wide when the row is 150 px high; default emotions are square.
					if(typeInt == 1) {
						ViewGroup.LayoutParams bgParams =  chatHolder.emoImgView.getLayoutParams();
						float dp = bgParams.height;
						dp = dp * 0.73333333333333333f;
						bgParams.width = (int) dp;
						chatHolder.emoImgView.setLayoutParams(bgParams);
					}
					else {
						ViewGroup.LayoutParams bgParams =  chatHolder.emoImgView.getLayoutParams();
						int dp = bgParams.height;
						bgParams.width = dp;
						chatHolder.emoImgView.setLayoutParams(bgParams);
					}
				} catch (Exception e) {
					chatHolder.contentTextView.setText(chatList.get(position).getContent());
					// Clears the image that a recycled row may still carry from an emotion row.
					chatHolder.emoImgView.setBackgroundDrawable(null);
				}
	        } else {
	        	chatHolder.contentTextView.setText(chatList.get(position).getContent());
				chatHolder.emoImgView.setBackgroundDrawable(null);
	        }
	        
	        chatHolder.userNameTextView.setText(chatList.get(position).getUserName());
	        return convertView;
	    }

	    /**
	     * Holds one row's views, stored as the row's tag for reuse.
	     */
	    private class ChatHolder {
	        private TextView contentTextView;
	        private TextView userNameTextView;
	        private ImageView emoImgView;
	        
	    }
	}
}
