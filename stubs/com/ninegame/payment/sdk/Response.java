/* Stand-in for the 9game payment SDK's answer, part of a billing stand-in. */
package com.ninegame.payment.sdk;

public class Response {
	private final int type;

	Response(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
