package com.solnotec.texas;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.util.Log;

import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.R;
import org.openudid.OpenUDID_manager;

/**This activity inherits Cocos2dxActivty and is the Main Activity of the texas project.
 * This Is Main Game Activity!
 */
public class Texas extends Cocos2dxActivity{

	public static Texas instance;
	public static int _keyDownHandlerId = 0;
	private PowerManager.WakeLock wl;
	private static String requestId="";
	
	static {
        System.loadLibrary("game");
    }
	
	/**This method is the entrance to create the Main Activity, the main
	 * purpose is to execute some initialization work*/
	@Override
    public void onCreate(Bundle savedInstanceState){
		showSplashScreen();
		
		super.onCreate(savedInstanceState);
		

		if(!OpenUDID_manager.isInitialized()){
			OpenUDID_manager.sync(this);
		}
		
		instance = this;
		
		MobclickAgent.updateOnlineConfig(this);
		MobclickAgent.setDebugMode(true);
		
		Helper.setContext(this);
		
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
	    
	    wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "MyActivity");
	    wl.acquire();
	    
	    TimerTask task = new TimerTask(){
			public void run() {createDeskShortCut();}	    	
	    };
		Timer timer = new Timer();
		timer.schedule(task, 2000);
		
		//Posts view switches to the main thread
		handler=new Handler(){			
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case gotoShowImagePickerView:
						gotoShowImagePickerView();
						break;
					case gotoChatView:
						gotoChatView();
						break;
					case gotoFeedbackChat:
						gotoFeedbackChat();
						break;
					case gotoUploadFile:
						break;
					default:
						break;
				}
			}
		};
		
		//Facebook request id from the launch intent
		Uri intentUri=this.getIntent().getData();
		if (intentUri != null)  {
			String reqId=intentUri.getQueryParameter("request_ids");
			if (reqId != null) {
				requestId = reqId.split(",")[0];
				Log.i("fb", "Request id================================== "+requestId);
			}
		}
	}
	
	
	protected static final int gotoFeedbackChat = 6;
	protected static final int gotoUploadFile = 5;
	protected static final int gotoShowImagePickerView = 0;
	protected static final int gotoChatView = 1;
	private Handler handler;
	
	/**
	 * Passes the Facebook request id to the script handler, or "-1" if there is none
	 * 
	 * @param reid the script callback id
	 */
	public static void getRequestId(int reid) {
		
		if(requestId!=null && !requestId.equals("")){			
			Helper.executeScriptHandler(reid,requestId , false);		
		}else{
			Helper.executeScriptHandler(reid,"-1" , false);
		}
	}
	
	protected void gotoFeedbackChat(){
		Intent localIntent = new Intent();
        localIntent.setClass(this, FeedbackChat.class);
        startActivity(localIntent);
	}
	
	/**
	 * JumpActivity
	 * used for the image picker
	 */
	private void gotoShowImagePickerView(){
		Intent localIntent = new Intent();
        localIntent.setClass(this, ShowImagePicker.class);
        startActivityForResult(localIntent, 0);
        Helper.doResume();
	}
	
	/**
	 * JumpActivity
	 * used for chat view
	 */
	private void gotoChatView(){
		Intent localIntent = new Intent();
        localIntent.setClass(this, Chat.class);
        startActivity(localIntent);
	}
	
	/**
	 * sendMessage
	 * posts a view switch to the handler
	 */
	public void sendMessage(int aMessage){
		Message msgMessage = handler.obtainMessage(aMessage);
		handler.sendMessage(msgMessage);
	}
	
	/**This method is and the main activity kill/recycle to execute the operation*/
    protected void onDestroy() {
    	super.onDestroy();
    }

    /**This method is to create DeskShortCut*/
    private void createDeskShortCut(){
		SharedPreferences preferences = getSharedPreferences("first", MODE_PRIVATE);
		
		boolean isFirst = preferences.getBoolean("isfrist", true);
		
		if(isFirst){
			//create shortcut
			Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			
			//Do not redraw shortcut
			shortcut.putExtra("duplicate", false);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
			Parcelable icon = Intent.ShortcutIconResource.fromContext(getApplicationContext(), com.solnotec.texas.ida.R.drawable.icon);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
			Intent intent = new Intent(getApplicationContext(), Texas.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
			//call broadcast
			sendBroadcast(shortcut);
		}
		//Edit the flag
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("isfrist", false);
		editor.commit();
	}
    
    /**This method is and the main activity onResume to execute the operation*/
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        if (!wl.isHeld()) {
        	wl.acquire();
        }
        
        AppEventsLogger.activateApp(this,this.getString(com.solnotec.texas.ida.R.string.app_id));
    }
    
    protected void onPause() {
    	super.onPause();
    	
    	MobclickAgent.onPause(this);
		wl.release();
    }
   
    /**This method is to create GlSurfaceView*/
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        //  Texas should create stencil buffer
        glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 8);
        glSurfaceView.setEGLContextClientVersion(2);
        return glSurfaceView;
    }
    
    /** Get the current object of Texas */
    public static Texas getInstance(){
    	if(instance ==null) instance = new Texas();
    	return instance;
    }

    /**The splash screen dialog*/
    public static Dialog mSplashDialog;

    /**This method is to display the first load of splash screen*/
    protected void showSplashScreen(){
    	if (mSplashDialog == null){
    		mSplashDialog=new Dialog(this,com.solnotec.texas.ida.R.style.SplashScreen);
     		mSplashDialog.setContentView(com.solnotec.texas.ida.R.layout.splashscreen);
    		mSplashDialog.setCancelable(false);
    		mSplashDialog.show();
     		Handler handler = new Handler();
    	    handler.postDelayed(new Runnable() {
          	public void run() {
            	if (mSplashDialog != null) {
               	mSplashDialog.dismiss();
               	mSplashDialog = null;
         		}
	          }
         },10000);
      }
   }
   
   /**This method is to display the end of splash screen*/
   public static void hideSplashScreen(){
	    if (mSplashDialog != null) {
	        mSplashDialog.dismiss();
	        mSplashDialog = null;
	      }
   }
   
   /**Forwards activity results to the active Facebook session
    * */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	   //fb login result
       if (Session.getActiveSession() != null) {
           Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
       }
       super.onActivityResult(requestCode, resultCode, data);
   }
}
