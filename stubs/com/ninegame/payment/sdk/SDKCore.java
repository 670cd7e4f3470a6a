/*
 * Stand-in for the 9game payment SDK, a billing service that is not rebuilt here. initSDK answers
 * type 100 (initialised); pay answers with an error, i.e. unpaid, unless a test's own call to
 * answerPaidForTest has set it to answer type 101 (paid).
 */
package com.ninegame.payment.sdk;

import android.content.Context;
import android.content.Intent;

public class SDKCore {
	private static boolean paid = false;

	public static void answerPaidForTest(boolean answerPaid) {
		paid = answerPaid;
	}

	public static void initSDK(Context context, Intent intent, SDKCallbackListener listener) throws SDKError {
		listener.onSuccessful(0, new Response(100));
	}

	public static void pay(Context context, Intent intent, SDKCallbackListener listener) throws SDKError {
		if (paid) {
			listener.onSuccessful(0, new Response(101));
		} else {
			listener.onErrorResponse(new SDKError("not paid"));
		}
	}
}
