/*
 * Shows a web page in its own activity over the game and passes page events back to the script
 * side through Helper.executeScriptHandler. setContext must run before open, because open and
 * onCreate both use context. open stores a callback id and a layout type in static fields and
 * starts the activity. onCreate then loads the url, exposes a JavaScript object named "Bridge" and
 * sizes the popup from the stored type. close sends the stored text to the callback and finishes
 * the activity, and setArray fills the lists that openID and the getters read.
 */
package com.solnotec.texas;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.solnotec.texas.ida.R;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;

public class WebViewBridge extends Activity {
	
	public  static WebViewBridge instance;
	public static Cocos2dxActivity context;
	public  ImageButton btnClose;
	public static String callbackString ="";
	/**
	 * Zero means no script callback is registered. Every bridge call and close check for a value
	 * above zero before calling the script handler.
	 */
	public static int callbackId = 0;
	private static final int type_no = 0;
	private static final int type_play = 1;
	private static final int type_activity = 2;
	/**
	 * Set by open and read in onCreate to pick the popup size. type_no leaves the web view at its
	 * layout-file size.
	 */
	private static int type = type_no;
	public static WebView webView;
	public static JSONArray picArray = new JSONArray();
	public static JSONArray urlArray = new JSONArray();
	public static String jsCallName = "";
	
	public static final String callbackString_TYPE_MIYIFO = "1";
	public static final String callbackString_TYPE_data2 = "2";
	public static final String callbackString_TYPE_data3 = "3";

	public static void setContext(Cocos2dxActivity ctx){
		context = ctx;
	}
	
	/**
	 * If the index has no value, JSONArray.getString throws; the exception is logged and the empty
	 * string is returned instead.
	 */
	public static String getPicArray(int i){
		String tmp = "";
		try {
			tmp = picArray.getString(i);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tmp;
	}
	
	public static String getUrlArray(int i){
		String tmp = "";
		try {
			tmp = urlArray.getString(i);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tmp;
	}
	
	/**
	 * The type and callback id are static, so a second open overwrites the first one's values. The
	 * url travels in the intent extras under "url", the activity starts for result with request
	 * code 0, and the method always returns true.
	 */
	public static boolean open(String url,int cid,int _type) {
		type =_type;
		callbackId = cid;
		Intent localIntent = new Intent();
		localIntent.setClass(context, WebViewBridge.class);
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		localIntent.putExtras(bundle);
		context.startActivityForResult(localIntent, 0);
		return true;
	}
	
	/**
	 * The callback gets callbackString first and then "close". Resetting the id to 0 makes later
	 * bridge calls and a repeated close skip the script handler.
	 */
	static public void close() {
		if(callbackId>0){
			Helper.executeScriptHandler(callbackId,callbackString, true);		
			Helper.executeScriptHandler(callbackId,"close", true);		
			callbackString ="";
			callbackId = 0;
		}
		if(instance !=null){
			instance.finish();
			webView = null;
		}
	}
	
	public static void reload(){
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Transparent);
		setContentView(R.layout.webview);
		instance = this;
		
		btnClose = (ImageButton)findViewById(R.id.btn_webview_close);
		btnClose.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
		mProgressBar = (ProgressBar)findViewById(R.id.progressBar1);
		webView = (WebView)findViewById(R.id.webView);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		//Add JS interface
    	ClassBeBindedToJS mClassBeBindedToJS = new ClassBeBindedToJS();
		webView.addJavascriptInterface(mClassBeBindedToJS, "Bridge");
		webView.setWebChromeClient(new WebChromeClient());
		WebViewBridgeClient localWebClient = new WebViewBridgeClient();
		localWebClient.context = this;
		webView.setWebViewClient(localWebClient);
		String url = getIntent().getExtras().getString("url");
		webView.loadUrl(url);
		webView.setBackgroundColor(0x00000000);
		
		// For type_activity the width test picks the size, e.g. a 720-pixel-wide display is over
		// 640, so the design size is 470 by 680.
		if(type==type_play){
			setPopupWindowSize_play(500,740);
		}else if(type==type_activity){
			
			if(context.getWindowManager().getDefaultDisplay().getWidth()>640){
				setPopupWindowSize_play(470,680);
			}else{
				setPopupWindowSize_play(520,740);
			}
			
		}
		
		Helper.doResume();
	}
	
	private void setPopupWindowSize_play(int width,int height){
		
		// Design sizes assume a 640-pixel-wide screen. With a 720-pixel display adapW is 1.125, so
		// 500 by 740 becomes 562 by 832 after truncation, the initial scale is 112, and the close
		// button is 63 square with margins of -22.
		float adapW = context.getWindowManager().getDefaultDisplay().getWidth()/640.0f;
		
		RelativeLayout.LayoutParams webViewParams =(RelativeLayout.LayoutParams) webView.getLayoutParams(); 
		webViewParams.height = (int)(height*adapW);
		webViewParams.width= (int)(width*adapW);
		webView.setLayoutParams(webViewParams); 
		webView.getSettings().setSupportZoom(true);
		webView.setInitialScale((int)(100f*adapW));
		
		webView.setBackgroundColor(0x00000000);
		btnClose.setBackgroundResource(R.drawable.list_close);
		RelativeLayout.LayoutParams closeParams =(RelativeLayout.LayoutParams) btnClose.getLayoutParams(); 
		closeParams.height = (int)(56f*adapW);
		closeParams.width= (int)(56f*adapW);
		closeParams.rightMargin = -(int)(20f*adapW);
		closeParams.topMargin = -(int)(20f*adapW);
		btnClose.setLayoutParams(closeParams); 
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// After close the key still goes to the default handling, so back runs close and then the
		// normal back behaviour.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			close();
		}
		return super.onKeyDown(keyCode, event);
	}

	private ProgressBar mProgressBar;
	public void showProgress() {
		mProgressBar.setVisibility(View.VISIBLE);
	}

	public void hideProgress() {
		mProgressBar.setVisibility(View.INVISIBLE);
	}
	
	public void dismissProgress() { }

	public void doClose() {
		Helper.doResume();
		this.finish();
	}
	
	/**
	 * Its methods are reachable from page JavaScript as Bridge. Each does nothing unless a
	 * callback id is registered.
	 */
	class ClassBeBindedToJS{  
		
        @JavascriptInterface
        public void call_bridge(String html) {  
        	if(callbackId>0){		
        		Helper.executeScriptHandler(callbackId,html, true);
        	}
        } 
        
        @JavascriptInterface
        public void share(String cb) {
        	if(callbackId>0){	
        		
        		// For "cbname?title=Hi&sharePF=[1]" jsCallName becomes "cbname" and the map holds
        		// title=Hi and sharePF=[1]. A repeated name keeps its last value, and a value
        		// keeps only the text up to its next '='. Keys that are absent give null, except
        		// sharePF.
        		String[] tab = cb.split("\\?");
        		jsCallName = tab[0];
        		// A string without a query part has no parameters.
        		tab = tab.length > 1 ? tab[1].split("&") : new String[0];
        		
    			HashMap<String,String> shareMap = new HashMap<String,String>();
    			// Without sharePF the list of platforms is empty.
    			shareMap.put("sharePF", "[]");
    			for(int i = 0;i<tab.length;i++){
    				String name = tab[i].split("=")[0];
    				// A parameter without a value reads as empty.
    				String value = tab[i].contains("=") ? tab[i].split("=", -1)[1] : "";
    				shareMap.put(name, value);
    			}
    			MyShareSDK.shareToMultiplePlatforms(shareMap.get("sharePF"), 
    												shareMap.get("title"), 
    												shareMap.get("content"), 
    												shareMap.get("image"), 
    												shareMap.get("content"), 
    												shareMap.get("url"),-1);
        	}
        }
        
        @JavascriptInterface
        public void call_share(String cb) {
        	if(callbackId>0){	
        		String[] tab = cb.split("\\?");
        		// Parses the query exactly as share does, but always sets the fixed call name
        		// instead of the text before '?'.
        		jsCallName = "call_lua_share_money";
        		// A string without a query part has no parameters.
        		tab = tab.length > 1 ? tab[1].split("&") : new String[0];
        		
    			HashMap<String,String> shareMap = new HashMap<String,String>();
    			// Without sharePF the list of platforms is empty.
    			shareMap.put("sharePF", "[]");
    			for(int i = 0;i<tab.length;i++){
    				String name = tab[i].split("=")[0];
    				// A parameter without a value reads as empty.
    				String value = tab[i].contains("=") ? tab[i].split("=", -1)[1] : "";
    				shareMap.put(name, value);
    			}
    			MyShareSDK.shareToMultiplePlatforms(shareMap.get("sharePF"), 
    												shareMap.get("title"), 
    												shareMap.get("content"), 
    												shareMap.get("image"), 
    												shareMap.get("content"), 
    												shareMap.get("url"),-1);
        	}
        }
        
        @JavascriptInterface
        public void update_coins() {
        	if(callbackId>0){	
        		Helper.executeScriptHandler(callbackId,"call_lua_update_coins", true);
        	}
        }
        
        @JavascriptInterface
        public void goto_buy(String cb) {
        	if(callbackId>0){	
        		// The raw argument is appended after '?', so the script side receives it unparsed.
        		Helper.executeScriptHandler(callbackId,"call_lua_goto_buy?" + cb, true);
        	}
        }

        @JavascriptInterface
        public void goto_quickstart() {
        	if(callbackId>0){	
        		Helper.executeScriptHandler(callbackId,"call_lua_goto_quickstart", true);
        	}
        }
        
        
        @JavascriptInterface
        public void showInvite() {
        	if(callbackId>0){	
        		Helper.executeScriptHandler(callbackId,"call_lua_show_invite", true);
        	}
        }
        
        @JavascriptInterface
        public void empty_hammer() {
        	if(callbackId>0){	
        		Helper.executeScriptHandler(callbackId,"call_lua_empty_hammer", true);
        	}
        }
        
        
	}      

	  /**
	   * Uses the static web view, which close sets to null. The tag indexes urlArray, and a
	   * missing index is only logged.
	   */
	  public static void openID(int tag) {
		  
		  try {
			webView.loadUrl(urlArray.getString(tag));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		  
	  }
	  
	  /**
	   * Parsing happens in order, so if m1 is valid and m2 is not, picArray is replaced while
	   * urlArray keeps its previous list.
	   */
	  public static void setArray(String m1,String m2) {
		  try {
			picArray = new JSONArray(m1);
			urlArray = new JSONArray(m2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	  }
}
