/*
 * Shows a feedback chat window over the Cocos2d-x game and relays its events to script callbacks
 * through Helper.executeScriptHandler. Script code calls setContext and init first, then open,
 * which stores the callback id and sends Texas.gotoFeedbackChat; onCreate builds the views and
 * reports "open_feedback_list". Message batches arrive as JSON arrays of [name, content, time,
 * date] rows. addHistoryMsg puts them at the front and addNewMsg at the end, both on the UI
 * thread, and both rebuild date headers in refreshDate. All state is static, so it outlives each
 * activity instance, and close resets the callback id.
 */
package com.solnotec.texas;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnotec.texas.chat.ChatEntity;
import com.solnotec.texas.ida.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;

public class FeedbackChat extends Activity implements View.OnClickListener{
	public static FeedbackChat instance = null;
	private static List<ChatEntity> chatList;
	private Button closeBut;
	private static EditText contentEditText = null;
	private static ListView chatListView = null;
	private static ChatAdapter chatAdapter = null;
	private Button sendButton = null;
	/**
	 * -1 marks the window as closed; open only proceeds while it is -1, and close sets it back.
	 */
	public static int s_callbackId = -1;
	public static int pullCallId=0;
	/**
	 * Holds the unsent text from the last close so that the next opening can restore it.
	 */
	public static String contentUncompleted = "";
	/**
	 * Gate for pull requests: it is cleared when a page is requested and set again when
	 * addHistoryMsg delivers a page, so one drag sends one request.
	 */
	private static boolean isRefresh;
	/**
	 * Set once an empty or non-array history reply arrives; after that no more pages are
	 * requested.
	 */
	private static boolean isAllMsg  = false;
	private static List<JSONArray> historyList;
	public static String historyJson;
	private static int pageNum=1;
	private static String uname;
	/**
	 * Scale factor from a 640-pixel-wide design to the real screen width, set in setContext.
	 */
	private static float adap=0;
	public static String upic="";
	public ImageView picView;
	
	/**
	 * addHistoryMsg and addNewMsg post to this activity's UI thread, and the layout code reads the
	 * screen size from it, so setContext must run before them.
	 */
	private static Cocos2dxActivity context;
	public static void setContext(Cocos2dxActivity context_)
	{
		context = context_;
		// Example: on a 1080-pixel-wide screen adap is 1080/640 = 1.6875, so an 80-unit size
		// becomes 135 pixels.
		adap = ((float)context.getWindowManager().getDefaultDisplay().getWidth())/640;
	}
	
	/**
	 * Must run before addHistoryMsg or addNewMsg, which add to these lists; it replaces both lists
	 * with empty ones and re-arms pull requests.
	 */
	public static void init(int _pullCallId) {
		
		historyList = new ArrayList<JSONArray>();
		chatList = new ArrayList<ChatEntity>();
		pullCallId = _pullCallId;
		isRefresh = true;
		Helper.executeScriptHandler(_pullCallId, "init", true);
		
	}

	public static void open(String _uname,String _upic,int callbackId) {
		if (s_callbackId == -1) 
		{
			upic = _upic;

			uname = _uname;
			s_callbackId = callbackId;			
			Texas.instance.sendMessage(Texas.gotoFeedbackChat);
			
			// Helper.doResume runs 500 ms later on a Timer thread, not on the UI thread.
			TimerTask task = new TimerTask() {
				@Override
				public void run() {

					Helper.doResume();
				}
			};
			new Timer().schedule(task, 500);
		}
	}


	public static void close() {

		if (instance != null) 
		{
			// The draft is saved before the window finishes so that initView can put it back on
			// the next opening.
			contentUncompleted = contentEditText.getText().toString();
			
			instance.finish();
			instance = null;
		}
		// Reset even when no window is showing, so a later open is not blocked.
		s_callbackId = -1;
	}
	
	public static void addHistoryMsg(final String newMsg) {
		context.runOnUiThread(new Runnable() {
			public void run() {
				if(newMsg.length()>0 && newMsg.startsWith("["))
				{
					try {
						JSONArray mhistoryJson = new JSONArray(newMsg);  
						// Checks that the first element is itself an array; an empty reply "[]"
						// yields "]" here and adds nothing, though it still re-arms isRefresh
						// below.
						if(mhistoryJson.toString().substring(1, 2).equals("["))
						{
							// Rows go to the front in reverse: a batch [a, b, c] ends up as c, b,
							// a ahead of the rows already held. historyList always gets the row,
							// but chatList gets it only once the adapter exists.
							for (int i = (mhistoryJson.length()-1); i >=0; i--) {
								historyList.add(mhistoryJson.length()-i-1, mhistoryJson.getJSONArray(i));
								String  historyUserName =mhistoryJson.getJSONArray(i).getString(0);
								String historyContent = mhistoryJson.getJSONArray(i).getString(1);
								String historyTime = " - "+mhistoryJson.getJSONArray(i).getString(2);
								String historyDate = mhistoryJson.getJSONArray(i).getString(3);
								if(chatAdapter!= null)
								{
									ChatEntity chatEntity = new ChatEntity();
									chatEntity.setUserName(historyUserName);
									chatEntity.setContent(historyContent);
									chatEntity.setTime(historyTime);
									chatEntity.setDate(historyDate);
									chatList.add(mhistoryJson.length()-i-1, chatEntity);
								}
							}
						}
						isRefresh = true;
						// Scrolls to position 0, the top, where the older rows were added.
						refreshDate(0);
					} catch (JSONException e) {
						e.printStackTrace();
					}  
				}else
				{
					// An empty or non-array reply means no older history remains, which stops
					// further pull requests in onTouch.
					isAllMsg  = true;
					isRefresh = false;
				}
				
			}
		});
	}

	public static void addNewMsg(final String newMsg) {
		Log.v("",newMsg);
		context.runOnUiThread(new Runnable() {
			public void run() {
				if(newMsg.length()>0 )
				{
					try {
						JSONArray mhistoryJson = new JSONArray(newMsg);  
						if(mhistoryJson.toString().substring(1, 2).equals("["))
						{
							// Rows are appended in reverse order of the batch, so [a, b, c] adds
							// c, b, a at the end.
							for (int i = (mhistoryJson.length()-1); i >=0; i--) {
								historyList.add(mhistoryJson.getJSONArray(i));
								String  historyUserName =mhistoryJson.getJSONArray(i).getString(0);
								String historyContent = mhistoryJson.getJSONArray(i).getString(1);
								String historyTime = " - "+mhistoryJson.getJSONArray(i).getString(2);
								String historyDate = mhistoryJson.getJSONArray(i).getString(3);
								ChatEntity chatEntity = new ChatEntity();
								chatEntity.setUserName(historyUserName);
								chatEntity.setContent(historyContent);
								chatEntity.setTime(historyTime);
								chatEntity.setDate(historyDate);
								chatList.add(chatEntity);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}  
				}
				// Scrolls to the end so the newest rows are visible; this runs even when the
				// message was empty or failed to parse.
				refreshDate(chatList.size());
				
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
 
		setTheme(R.style.Transparent);
		
		setContentView(R.layout.feedback_chat);
		Log.v("","这里21");
		ListView layoutView = (ListView)findViewById(R.id.listview);
		
		// Returns false in every case so the ListView still handles its own scrolling.
		layoutView.setOnTouchListener(new View.OnTouchListener() {
			
			float down_y;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int eventaction = event.getAction();
				switch (eventaction) {
				case MotionEvent.ACTION_DOWN:
					down_y = event.getY();

					break;
				case MotionEvent.ACTION_MOVE: 
					float mv_y = event.getY();

					// pulling down at the top of the list requests the next page of history
					if(mv_y - down_y>300 && chatListView.getFirstVisiblePosition()==0)
					{
						// isRefresh is cleared before the request, so later move events in the
						// same drag do nothing until addHistoryMsg delivers the page.
						if (isRefresh && !isAllMsg) 
						{
							isRefresh = false;
							pageNum++;
							
							if(pageNum>0)
							{
								// The page number is passed as a string; pageNum starts at 1, so
								// the first pull asks for page 2.
								Helper.executeScriptHandler(pullCallId, pageNum+"", true);
							}
						}
						
						if(isAllMsg)
						{
							isRefresh = false;
						}
					}
					
					break;
				case MotionEvent.ACTION_UP:
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					// Lifting a finger anywhere on the list hides the soft keyboard.
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					break;
				}
				return false;
			}
		});
		// initView must run first because initData uses the chatListView it looks up.
		initView();
		initData();

		// Tells the script the window is open, using the callback id stored by open.
		Helper.executeScriptHandler( s_callbackId, "open_feedback_list", true);
		
	}
	/**
	 * Marks the first row of each run of equal dates to show a date header and hides it on the
	 * rows that follow. Example: dates A, A, B, A give shown, hidden, shown, shown. A date that
	 * fails to parse counts as 0, which matches the start value, so an unparseable first row gets
	 * no header; count picks the row to scroll to.
	 */
	@SuppressLint("SimpleDateFormat")
	private static void refreshDate(int count)
	{
		long _date = 0;
		
		for (int i = 0; i < chatList.size(); i++) {
			String historyDate = chatList.get(i).getDate();
			long dt1 = 0; 
		

			try {
				
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd"); 
				dt1 =  df.parse(historyDate).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}			
			if(dt1 ==_date)
			{
				chatList.get(i).setIsShowDate(false);
			}else
			{
				_date = dt1;
				chatList.get(i).setIsShowDate(true);
			}	
		}
		
		if(chatAdapter!= null)
		{
			chatAdapter.notifyDataSetChanged();
			chatListView.setSelection(count);
		}	
	}
	private void initData() {
		
		
		// The adapter holds the same static chatList object, so rows added later appear after
		// notifyDataSetChanged.
		chatAdapter = new ChatAdapter(this, chatList);
		chatListView.setAdapter(chatAdapter);
	}

	private void initView() {

		contentEditText = (EditText) findViewById(R.id.et_sendmessage);
		chatListView = (ListView) findViewById(R.id.listview);
		TextView unameView = (TextView) findViewById(R.id.uname);
		unameView.setText(uname);
		
		ImageView feedbackBg = (ImageView) findViewById(R.id.feedback_bg);
		picView = (ImageView) findViewById(R.id.pciView);
		try {
			// Loads the background and a default avatar from the assets. The avatar is cropped
			// round at once and replaced if the download in refreshPicBitmap succeeds. An
			// IOException here skips the rest of this block.
			InputStream in = Texas.instance.getAssets().open("res/img/index/bg-feedback.png");
			Bitmap bg = BitmapFactory.decodeStream(in);
			in.close();
			BitmapDrawable bbg = new BitmapDrawable(bg);
			feedbackBg.setBackgroundDrawable(bbg);
			in = Texas.instance.getAssets().open("res/img/m.png");
			Bitmap pic = BitmapFactory.decodeStream(in);
			in.close();
			BitmapDrawable bpic = new BitmapDrawable(toRoundCorner(pic, 15));
			picView.setBackgroundDrawable(bpic);
			refreshPicBitmap(upic);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		RelativeLayout.LayoutParams  picParams = (RelativeLayout.LayoutParams) picView.getLayoutParams();
		picParams.height = (int) (80*adap);
		picParams.width = (int)(80*adap);
		picParams.leftMargin = (int)(20*adap);
		picParams.topMargin = -(int)(30*adap);
		picView.setLayoutParams(picParams);
		ViewGroup.LayoutParams  bgParams = feedbackBg.getLayoutParams();
		// The background takes 3/4 of the screen height and 5/6 of its width, and the list is
		// inset by scaled margins. On a 1080x1920 screen the background is 1440 x 900, and the
		// list is 1440-151 = 1289 high and 900-67 = 833 wide.
		bgParams.height =context.getWindowManager().getDefaultDisplay().getHeight()*3/4;
		bgParams.width =context.getWindowManager().getDefaultDisplay().getWidth()*5/6;
		feedbackBg.setLayoutParams(bgParams);
		
		ViewGroup.LayoutParams params = chatListView.getLayoutParams();
		params.height = bgParams.height - (int)(90*adap);
		params.width = bgParams.width - (int)(40*adap);
		chatListView.setLayoutParams(params);
		
		closeBut = (Button) findViewById(R.id.closebut);
		RelativeLayout.LayoutParams butParams = (RelativeLayout.LayoutParams) closeBut.getLayoutParams();
		butParams.height = (int)(56*adap);
		butParams.width = (int)(56*adap);
		butParams.rightMargin =  -(int)(20*adap);
		butParams.topMargin =  -(int)(20*adap);
		closeBut.setLayoutParams(butParams);		
		closeBut.setOnClickListener(this);
		
		sendButton = (Button) findViewById(R.id.btn_send);
		sendButton.setOnClickListener(this);
		contentEditText.setText(contentUncompleted);
		
		// Places the cursor after the restored draft.
		contentEditText.setSelection(contentUncompleted.length());
		Log.i("echodjb---->", contentUncompleted);	
		
	}
	
	private void refreshPicBitmap(final String _upic)
	{
		
		// The download runs on its own thread because Android does not allow network access on the
		// UI thread; a null result leaves the default avatar in place.
		new Thread(){
			@Override
			public void run() {
				Bitmap pic  = returnBitMap(_upic);
				if(pic!=null)
				{
					refreshView(pic);
				}
			}
		}.start();		
		
		
		
	}
	
	private void refreshView(final Bitmap _pic)
	{
		// The view change is posted to the UI thread because this is called from the download
		// thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				BitmapDrawable bpic = new BitmapDrawable(toRoundCorner(_pic, 15));
				picView.setBackgroundDrawable(bpic);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_send:
			send();
			break;
		case R.id.closebut:
			close();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean back = false;
		// Back closes the window and returns false; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) // 如果按的button是back
		{
			close();

		} else {
			back = super.onKeyDown(keyCode, event);
		}
		return back;
	}

	private void send() {
		String contentString = contentEditText.getText().toString();
		// Empty input is ignored; the length check runs before line breaks are removed, so text
		// made only of CR and LF is sent as an empty string.
		if (contentString.length() > 0) {
		  	Pattern pattern = Pattern.compile("\r|\n"); 
		  	Matcher matcher = pattern.matcher(contentString);
		  	contentString =  matcher.replaceAll("");  
		  	contentEditText.setText("");
		  	// The cleaned text is passed to the script through the callback id stored by open.
		  	Helper.executeScriptHandler( s_callbackId, contentString, true);
	 
		}
	}
	/**
	 * Shows each ChatEntity as a row with name, content and time, plus a date header and divider
	 * only where refreshDate set isShowDate.
	 */
	public class ChatAdapter extends BaseAdapter {
		private List<ChatEntity> chatList;
		private LayoutInflater inflater;

		public ChatAdapter(Context context, List<ChatEntity> chatList) {
			this.chatList = chatList;
			inflater = LayoutInflater.from(context);
		}

		public ChatAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return chatList.size();
		}

		@Override
		public Object getItem(int position) {
			return chatList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Returning false makes every row unselectable, so taps on rows do nothing.
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChatHolder chatHolder;
			// Each row is inflated once with its views cached in a ChatHolder tag, and the row is
			// reused when the ListView recycles convertView.
			if (convertView == null) {
				chatHolder = new ChatHolder();
				convertView = inflater.inflate(R.layout.feedback_chat_itme, null);
				chatHolder.contentTextView = (TextView) convertView
						.findViewById(R.id.tv_chatMsg);
				chatHolder.userNameTextView = (TextView) convertView
						.findViewById(R.id.tv_userName);
				chatHolder.timeTextView = (TextView) convertView
						.findViewById(R.id.tv_time);
				chatHolder.dateTextView = (TextView) convertView
						.findViewById(R.id.tv_date);
				chatHolder.lenImgView = (ImageView) convertView
						.findViewById(R.id.date_len);
				ViewGroup.LayoutParams  bgParams = chatHolder.lenImgView.getLayoutParams();
				// The divider matches the background width of 5/6 of the screen set in initView.
				bgParams.width =context.getWindowManager().getDefaultDisplay().getWidth()*5/6;
				chatHolder.lenImgView.setLayoutParams(bgParams);
				convertView.setTag(chatHolder);
			} else {
				chatHolder = (ChatHolder) convertView.getTag();
			}

			chatHolder.contentTextView.setText(chatList.get(position).getContent());
			chatHolder.userNameTextView.setText(chatList.get(position).getUserName());
			chatHolder.timeTextView.setText(chatList.get(position).getTime());
			// Both branches set visibility, since a recycled row may still carry the state of its
			// previous position.
			if(!chatList.get(position).isShowDate())
			{
				chatHolder.dateTextView.setVisibility(View.GONE);
				chatHolder.lenImgView.setVisibility(View.GONE);
			}else
			{
				chatHolder.dateTextView.setText(chatList.get(position).getDate());
				chatHolder.dateTextView.setVisibility(View.VISIBLE);
				chatHolder.lenImgView.setVisibility(View.VISIBLE);
			}


			return convertView;
		}

		private class ChatHolder {
			private TextView contentTextView;
			private TextView userNameTextView;
			private TextView timeTextView;
			private TextView dateTextView;
			private ImageView lenImgView;
		}

	}
	
	
	

	

	/**
	 * The white ring is centred at (width/2, width/2) with radius width/2, so it lines up with the
	 * oval crop only for square images.
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, float pixels) {  
		 
		 int width = bitmap.getWidth();  
		 
		        Bitmap ovl = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),Bitmap.Config.ARGB_8888);  
		         
		        Canvas canvas = new Canvas(ovl);   
		        final int color = Color.WHITE;
		        
		        Paint paint = new Paint();  
		        paint.setAntiAlias(true);    
		        paint.setFilterBitmap(true);   
		        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());  
		        
		        RectF rectF = new RectF(rect);  
		         
		        // The oval is drawn first as a mask; SRC_IN then keeps only the bitmap pixels
		        // inside it, leaving the corners transparent.
		        canvas.drawOval(rectF, paint);  
		        
		        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));   
		        canvas.drawBitmap(bitmap, rect, rectF, paint);  
		         
		        paint.setColor(color);
		        paint.setStyle(Paint.Style.STROKE);
		        paint.setStrokeWidth(5*adap);
		        canvas.drawCircle(width / 2, width / 2, width / 2, paint);
		        
		        return ovl;  
		 }
	/** 
	 * 获取网络图片 
	 * @param url 
	 */ 
   public static Bitmap returnBitMap(String url) {

       Bitmap bitmap = null;

       // Any exception, such as a bad URL or a failed connection, yields null, and decodeStream
       // also returns null for data that is not an image; refreshPicBitmap then keeps the default
       // avatar.
       try {

           URL myFileUrl = new URL(url);

           HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();

           conn.setDoInput(true);

           conn.connect();

           InputStream is = conn.getInputStream();

           bitmap = BitmapFactory.decodeStream(is);

           is.close();

       } catch (Exception e) {

           bitmap = null;

       }

       return bitmap;

   }
}
