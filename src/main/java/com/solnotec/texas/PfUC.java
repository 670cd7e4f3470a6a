/*
 * Wraps a payment SDK: setContext stores the activity and initializes the SDK with an app id and
 * key pair, and doSdkPay starts a payment on the UI thread and reports the result to a script
 * callback. isInit becomes true only when initialization returns response type 100, and an error
 * response sets it back to false.
 */
package com.solnotec.texas;

import android.content.Intent;

import com.ninegame.payment.sdk.Response;
import com.ninegame.payment.sdk.SDKCallbackListener;
import com.ninegame.payment.sdk.SDKCore;
import com.ninegame.payment.sdk.SDKError;

import org.cocos2dx.lib.Cocos2dxActivity;

public class PfUC {
	static	Cocos2dxActivity context;
	private static boolean isInit = false;

	public static void setContext(Cocos2dxActivity context_) {
		context = context_;
		init();
	}

	/**
	 * Runs on every setContext call. An SDKError thrown during setup is only printed, which leaves
	 * isInit unchanged.
	 */
	private static void init() {
		Intent intent = new Intent();
		intent.putExtra("app_id", "YOUR_APP_ID");
		intent.putExtra("private_key",
				"YOUR_PRIVATE_KEY");
		intent.putExtra("public_key", "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCno48C9EWwYvNmpRSFPyZoaHAs4saWE33jszQtHjI99xBAxa7GO7CzA08OhwxciZ4+l9hF2Mnw/eLmhKvHZYt1sfXkq9d7v+6P82Tcpox3SKIW3LumU9vRUVlHdN+QvJwkY97yEOwYh8mANWmgANlAwrjwWdobBJ2zmTGoY5TrEQIDAQAB");
		try {
			SDKCore.initSDK(context, intent, new SDKCallbackListener() {
				@Override
				public void onErrorResponse(SDKError error) {
					isInit = false;
				}
				@Override
				public void onSuccessful(int code, Response response) {
					if (response == null)
						return;
					// 100: initialization finished
					switch (response.getType()) {
					case 100:
						isInit = true;
						break;
					}
				}
			});
		} catch (SDKError e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only response type 101 reports "0". Other successful responses, including a null one, report
	 * nothing. Error responses and exceptions thrown by pay report "1".
	 */
	public static void doSdkPay(final int callbackId,final String orderid,final String productID,final String payCallback) {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.putExtra("app_name", "Texas Poker Master");// 游戏应用程序名称
				intent.putExtra("cp_order_id", orderid);// 支付订单号
				intent.putExtra("product_id", productID);// 支付科目ID（productID）
				intent.putExtra("notify_url", payCallback);//服务器回调地址
				
				try {
					SDKCore.pay(context, intent, new SDKCallbackListener() {
						@Override
						public void onErrorResponse(SDKError error) {
							Helper.executeScriptHandler(callbackId, "1", false);
						}
						@Override
						public void onSuccessful(int code, Response response) {
							if (response == null)
								return;
							// 101: payment finished
							switch (response.getType()) {
							case 101:
								Helper.executeScriptHandler(callbackId, "0", false);
								break;
							}
						}
					});
				} catch (Exception e) {
					Helper.executeScriptHandler(callbackId, "1", false);
					e.printStackTrace();
				}
			}
		});
	}
}
