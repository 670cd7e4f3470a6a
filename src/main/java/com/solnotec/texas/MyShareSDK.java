/*
 * Bridges script calls to sharing and login actions: Facebook session login, app-request dialogs
 * and feed posts, an email chooser, a friend-list JSON builder and a reverse-geocoding lookup.
 * Results go back through Helper.executeScriptHandler, keyed by the caller's callback id, as "0"
 * for success, "1" for failure or "2" for a cancelled request dialog. setContext must run before
 * the Facebook and email paths, which all use the static context. shareToMultiplePlatforms stores
 * its callback id in shareAll_V2_callbackId for share's Facebook branch and publishStory to report
 * to later, and a positive WebViewBridge.callbackId makes those reports carry the jsCallName
 * prefix and then resets it to -1.
 */
package com.solnotec.texas;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.R;
import org.json.JSONArray;
import org.json.JSONException;

public class MyShareSDK {
	/**
	 * Platform codes read by share, getFriendList and the authorization methods. In share, only
	 * FACEBOOK_TYPE and EMAIL_TYPE take action; WEIBO, MOMENTS, QZONE and MESSAGE only break
	 * without a callback, and WEIXIN_TYPE has no case, so it falls to the default and reports "1".
	 */
	private static final byte WEIBO_TYPE = 1;
	private static final byte MOMENTS_TYPE = 2;
	private static final byte WEIXIN_TYPE = 3;
	private static final byte QZONE_TYPE = 4;
	private static final byte FACEBOOK_TYPE = 5;
	private static final byte EMAIL_TYPE = 6;
	private static final byte MESSAGE_TYPE = 7;
	public static String TEST_IMAGE = "";
	static Cocos2dxActivity context;
	static boolean isSendRequest = false;

	public static void setContext(Cocos2dxActivity context_) {
		context = context_;
	}

	/**
	 * Set from the arguments of the latest getFriendList call.
	 */
	static int friendCallbackId;

	static int friend_type;

	static int page;

	static int friend_num;

	public static int callbackId = 0;

	/**
	 * Set by shareToMultiplePlatforms before any share runs, because the Facebook status callback
	 * fires later and reads it then.
	 */
	static int shareAll_V2_callbackId;
	

	/**
	 * Only FACEBOOK_TYPE does anything: it opens a session, with login UI allowed, and then shows
	 * the app-request dialog. Other types report nothing.
	 */
	public static void getFriendList(final int _type, final int _page,
			final int _indexNum, final int _callbackId, final String _uid) {
		friend_type = _type;
		page = _page;
		friendCallbackId = _callbackId;
		friend_num = _indexNum;
		switch (_type) {

		case FACEBOOK_TYPE:
			Session.openActiveSession(context, true, new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state,
						Exception exception) {
					// The status callback can fire on every session state change, so the dialog is
					// only shown once the session is open. A failed or cancelled login reports "1".
					if (session.isOpened()) {
						sendRequestDialog(_callbackId, _uid);
					} else if (exception != null) {
						Helper.executeScriptHandler(_callbackId, "1", true);
					}
				}
			});
			break;
		}
	}


	/**
	 * The dialog runs on the active session, so a session must already be open. The "data" field
	 * joins the uid and the current milliseconds; uid "42" at 123456 gives "42_123456".
	 */
	public static void sendRequestDialog(final int _callbackId, String _uid) {
		isSendRequest = false;
		Bundle params = new Bundle();
		params.putString("message", "This is the Request TEXAS！");
		long date = System.currentTimeMillis();	
		String data = _uid + "_" + date;
		params.putString("data", data);
		WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(context,
				Session.getActiveSession(), params)).setOnCompleteListener(
				new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						if (error != null) {
							if (error instanceof FacebookOperationCanceledException) {
								Toast.makeText(context.getApplicationContext(),
										"Request cancelled", Toast.LENGTH_SHORT)
										.show();
								//直接调用回调函数
								Helper.executeScriptHandler(_callbackId,
										"2", true);
							} else {
								Toast.makeText(context.getApplicationContext(),
										"Network Error", Toast.LENGTH_SHORT)
										.show();
								//直接调用回调函数
								Helper.executeScriptHandler(_callbackId,
										"1", true);
							}
						} else {
							// A dialog that completes without a "request" id is one the user
							// closed, so it counts as a cancellation ("2").
							final String requestId = values
									.getString("request");
							if (requestId != null) {
								Toast.makeText(context.getApplicationContext(),
										"Request sent", Toast.LENGTH_SHORT)
										.show();
								
								//直接调用回调函数
								Helper.executeScriptHandler(_callbackId,
										"0", true);
							} else {
								Toast.makeText(context.getApplicationContext(),
										"Request cancelled", Toast.LENGTH_SHORT)
										.show();
								//直接调用回调函数
								Helper.executeScriptHandler(_callbackId,
										"2", true);
							}
						}
					}

				}).build();
		requestsDialog.show();
	}

	/**
	 * Builds {"total":N,"data":[{"uname":..,"upic":..},...]} by string concatenation, with column
	 * 0 as the name and column 1 as the picture. A look-ahead stops at the first later row whose
	 * name is null, so row 0 is always written. Example: [["a","p"],[null,null]] with allNum 5
	 * gives {"total":5,"data":[{"uname":"a","upic":"p"}]}.
	 */
	static String ChangeJson(String[][] friendList, int allNum)
			throws JSONException {
		String json = "{\"total\":" + allNum + ",\"data\":[";

		for (int i = 0; i < friendList.length; i++) {
			json += "{\"uname\":\"" + friendList[i][0] + "\",\"upic\":\""
					+ friendList[i][1] + "\"}";
			int j = i + 1;
			if (j < friendList.length) {
				if (friendList[j][0] == null) {
					json += "]}";
					return json;
				}
				json += ",";
			} else {
				json += "]}";
			}

		}
		// With no rows the loop never closes the array.
		if (friendList.length == 0) {
			json += "]}";
		}
		return json;

	}

	// 分享的类型
	public static void share(final int _type, final String _title,
			final String _text, final String _imageUrl,
			final String _description, final String _url, final int _callbackId,final String _uid) {
		switch (_type) {
		case WEIBO_TYPE:
			break;
		case QZONE_TYPE:
			break;
		case MOMENTS_TYPE:
			break;
		case FACEBOOK_TYPE:
			isSendRequest = true;
			Session.openActiveSession(context, true, new Session.StatusCallback() {
				@Override
				public void call(final Session session, SessionState state,
						Exception exception) {
						
					// A failed login is reported below, unless a newer share has replaced it.
					if (session.isOpened() || exception != null && session == Session.getActiveSession()) {
						// A non-positive id is what shareToMultiplePlatforms passes (-1), so this
						// branch posts to the feed. Positive ids show the request dialog instead.
						if (_callbackId <=0) {
							// A negative stored id falls back to the bridge's current callback id.
							if(shareAll_V2_callbackId < 0){
								shareAll_V2_callbackId = WebViewBridge.callbackId;
							}
							// A login or publish prompt that failed, was cancelled or came back
							// without publish_actions reports "1" and is not shown again.
							if (exception != null || state == SessionState.OPENED_TOKEN_UPDATED
									&& !session.getPermissions().contains("publish_actions")) {
								if (WebViewBridge.callbackId > 0) {
									Helper.executeScriptHandler(shareAll_V2_callbackId, WebViewBridge.jsCallName + "?1", false);
									WebViewBridge.callbackId = -1;
								} else {
									Helper.executeScriptHandler(shareAll_V2_callbackId, "1", false);
								}
								return;
							}
							// Asking for publish_actions makes the callback run again after the
							// prompt. The check above then stops a second prompt if the permission
							// was refused.
							if (session.getPermissions().size() == 0) {
								session.requestNewPublishPermissions(new Session.NewPermissionsRequest(context, "publish_actions"));
							}
							// The story is published as soon as publish_actions is found. If the
							// scan reaches the last entry without it, the permission is requested
							// instead.
							for (int i = 0; i < session.getPermissions().size(); i++) {
								if (session.getPermissions().get(i).equals("publish_actions")) {
									publishStory(_type,_title, _text, _imageUrl, _description,_url,shareAll_V2_callbackId,session);
									return;
								} else if (i == session.getPermissions().size()- 1) 
								{
									session.requestNewPublishPermissions(new Session.NewPermissionsRequest(context, "publish_actions"));
								}
							}
						} else if (exception != null) {
							Helper.executeScriptHandler(_callbackId, "1", true);
						} else {
							sendRequestDialog(_callbackId, _uid);
						}
					}
				}
			});
			break;
		case EMAIL_TYPE:
			String[] receiver = { "" }; // 受信者を指定
			String subject = _title;
			String content = _text;

			// ACTION_SEND with type message/rfc822 narrows the chooser to apps that handle mail.
			// No callback is reported for email.
			Intent email = new Intent(Intent.ACTION_SEND);
			email.setType("message/rfc822");

			email.putExtra(Intent.EXTRA_EMAIL, receiver); // 受信者を設定
			email.putExtra(Intent.EXTRA_SUBJECT, subject); // 件名を設定
			email.putExtra(Intent.EXTRA_TEXT, content); // 本文を設定

			context.startActivity(Intent.createChooser(email, "メールアプリを選んでください")); // ChooseDialogの表示;
			break;
		case MESSAGE_TYPE:
			break;
		default:
			Helper.executeScriptHandler(_callbackId, "1", true);
			break;
		}
	}

	private static boolean isSubsetOf(Collection<String> subset,
			Collection<String> superset) {

		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * POSTs a link story to me/feed on a background task. The caption and description both carry
	 * _text, and the name is the app_name resource. The third handler argument is false here, and
	 * the jsCallName prefix is added only while WebViewBridge.callbackId is positive.
	 */
	private static void publishStory(final int _type,final String _title,final String _text,final String _imageUrl,final String _description,final String _url,final int shareCallbackId,final Session session) {
        if (session != null){
            Bundle postParams = new Bundle();
            postParams.putString("name", context.getString(R.string.app_name));
            postParams.putString("caption",_text);
            postParams.putString("description", _text);
            postParams.putString("link", _url);
            postParams.putString("picture", _imageUrl);
            Request.Callback callback= new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                	if (response != null) {
						FacebookRequestError error = response.getError();
						if (error != null) {
							// An error whose message is exactly "java.io.EOFException" posts the
							// same story again, with no retry count.
							if (error.getErrorMessage().equals("java.io.EOFException")) {
								publishStory(_type, _title, _text, _imageUrl, _description,_url,shareCallbackId,session);
							} else {
								if (WebViewBridge.callbackId > 0) {
									Helper.executeScriptHandler(shareCallbackId, WebViewBridge.jsCallName + "?1", false);
									WebViewBridge.callbackId = -1;
								} else {
									Helper.executeScriptHandler(shareCallbackId, "1", false);
								}
							}
						} else {
							if (WebViewBridge.callbackId > 0) {
								Helper.executeScriptHandler(shareCallbackId, WebViewBridge.jsCallName + "?0", false);
								WebViewBridge.callbackId = -1;
							} else {
								Helper.executeScriptHandler(shareCallbackId, "0", false);
							}
						}
					} else {
						if (WebViewBridge.callbackId > 0) {
							Helper.executeScriptHandler(shareCallbackId, WebViewBridge.jsCallName + "?1", false);
							WebViewBridge.callbackId = -1;
						} else {
							Helper.executeScriptHandler(shareCallbackId, "1", false);
						}
						Log.v("","aaaaaaaaaaaaa=====");
					}
                }
            };
            Request request =new Request(
                    session,
                    "me/feed",
                    postParams,
                    HttpMethod.POST,
                    callback);
            RequestAsyncTask task = new RequestAsyncTask(request);
            task.execute();
        }
    }

	/**
	 * _type is a JSON array of platform codes, and "{}" stands for [1,2,4,5]. A 0 element replaces
	 * the whole list with that default and stops the loop, and -1 entries are skipped. Each
	 * remaining code goes to share with callback -1. Example: "[5,6]" starts a Facebook feed post
	 * and then the email chooser.
	 */
	public static void shareToMultiplePlatforms(String _type,
			final String _title, final String _text, final String _imageUrl,
			final String _description, final String _url, final int _callbackId) {
		if (_type.equals("{}"))
		{
			_type = "[1,2,4,5]";
		}
			int[] type={};
			try {
				JSONArray jsoArr = new JSONArray(_type);
				type = new int[jsoArr.length()];
				for (int i = 0; i < type.length; i++) {
					type[i] = Integer.parseInt(jsoArr.getString(i));
				}
			} catch (JSONException e1) {
				Helper.executeScriptHandler(_callbackId, "1", false);
			}
			shareAll_V2_callbackId = _callbackId;
			for (int i = 0; i < type.length; i++) {
				if (type[i] == 0) {
					shareToMultiplePlatforms("[1,2,4,5]", _title, _text,_imageUrl, _description, _url, _callbackId);
					break;
				} else if (type[i] == -1) {
                    continue;
				} else {
					share(type[i], _title, _text, _imageUrl,_description, _url, -1,"");
				}
			}
	}

	/**
	 * Only records the callback id; the other arguments are not used here.
	 */
	public static void shareAll(boolean silent, String image, String title,
			String content, String url, String description, int callbackId) {
			MyShareSDK.callbackId = callbackId;
	}



	// 根据经纬度获取地址
	public static String GetAddr(String latitude, String longitude) {
		String addr = "";
		String url = String.format(
				"http://ditu.google.cn/maps/geo?output=csv&key=abcdef&q=%s,%s",
				latitude, longitude);

		URL myURL = null;
		try {
			myURL = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		URLConnection connection = null;
		try {
			connection = myURL.openConnection();
			if (connection != null) {
				try (InputStreamReader insr = new InputStreamReader(
						connection.getInputStream(), "UTF-8")) {
					BufferedReader br = new BufferedReader(insr);
					String data = null;
					if ((data = br.readLine()) != null) {
						System.out.println(data);
						String retList[] = data.split(",");
						if (retList.length > 2 && ("200".equals(retList[0]))) {
							addr = retList[2];
							addr = addr.replace("\"", "");
						} else {
							addr = "";
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return addr;
	}

	public static void getAuthorization(final int _type, final int _callback) {
		switch (_type) {

		case FACEBOOK_TYPE:
			// Session opening runs on the UI thread. "0" is reported only once the session is
			// open, "1" when the login fails or is cancelled.
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Session.openActiveSession(context, true, new Session.StatusCallback() {
						@Override
						public void call(Session session, SessionState state,Exception exception) {
							if (session.isOpened()) {
									Helper.executeScriptHandler(_callback, "0", true);
							} else if (exception != null) {
								Helper.executeScriptHandler(_callback, "1", true);
							}
						}
					});
				}
			});
			break;

		default:
			// Only Facebook authorization is supported.
			Helper.executeScriptHandler(_callback, "1", true);
			break;
		}
	}

	/**
	 * Builds a fresh Session from cached state instead of opening one, so nothing is shown to the
	 * user. A non-empty access token counts as authorized ("0").
	 */
	public static void isAuthorization(final int _type, final int _callback) {
		switch (_type) {
		case FACEBOOK_TYPE:
			Session session = new Session.Builder(context).build();
			String token = session.getAccessToken();
			if (!token.equals("")) {
				Helper.executeScriptHandler(_callback, "0", false);
			} else {
				Helper.executeScriptHandler(_callback, "1", false);
			}
			break;
		default:
			Helper.executeScriptHandler(_callback, "1", true);
			break;
		}
	}
}
