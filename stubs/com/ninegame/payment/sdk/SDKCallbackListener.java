/* Stand-in for the 9game payment SDK's callback, part of a billing stand-in. */
package com.ninegame.payment.sdk;

public interface SDKCallbackListener {
	void onErrorResponse(SDKError error);

	void onSuccessful(int code, Response response);
}
