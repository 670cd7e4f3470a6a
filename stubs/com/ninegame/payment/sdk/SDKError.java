/* Stand-in for the 9game payment SDK's error, part of a billing stand-in. */
package com.ninegame.payment.sdk;

public class SDKError extends Exception {
	public SDKError(String message) {
		super(message);
	}
}
