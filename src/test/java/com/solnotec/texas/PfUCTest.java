/*
 * Checks that doSdkPay reports 1 when the payment SDK does not answer paid and 0 when it does,
 * releasing the callback each time. The finally puts the unpaid answer back for later tests.
 */
package com.solnotec.texas;

import static org.junit.Assert.*;

import com.ninegame.payment.sdk.SDKCore;

import java.util.Arrays;

import org.junit.Test;

public class PfUCTest extends StartedTexas {
	@Test
	public void payReportsUnpaidUnlessTheSdkAnswersPaid() {
		PfUC.doSdkPay(5, "order-1", "coins-100", "http://127.0.0.1/notify");
		SDKCore.answerPaidForTest(true);
		try {
			PfUC.doSdkPay(6, "order-2", "coins-100", "http://127.0.0.1/notify");
		} finally {
			SDKCore.answerPaidForTest(false);
		}
		idle();
		assertEquals(Arrays.asList("5 1", "release 5", "6 0", "release 6"), scripts());
	}
}
