/*
 * Tests MyShareSDK against a signed-out Facebook SDK and the local server. Share type 5 goes to
 * Facebook and type 6 to email. Facebook actions open the SDK's login screen until a cached
 * session has the needed permission. Results reach the scripts as a callback value, and for some
 * calls a release after it. started() idles and names the one activity each call launched, so
 * calls can be checked one at a time.
 */
package com.solnotec.texas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.widget.WebDialog;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MyShareSDKTest extends StartedTexas {
	/**
	 * Names the activity by class, or by action when the intent has no component, as for a
	 * chooser; returns null when nothing was started.
	 */
	private String started() {
		idle();
		Intent next = shadowOf(texas).getNextStartedActivity();
		return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
	}

	/** The user leaves the Facebook login or permission screen without accepting. */
	private void cancelFacebookScreen() {
		idle();
		Intent login = shadowOf(texas).getNextStartedActivity();
		assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
		// Returns a cancelled result to Texas, as if the user had backed out of the screen.
		shadowOf(texas).receiveResult(login, Activity.RESULT_CANCELED, null);
		idle();
	}

	private static void share(int type, int callbackId) {
		MyShareSDK.share(type, "Win", "Come play", "p.png", "d", "u", callbackId, "42");
	}

	/**
	 * With only basic_info granted, the type-5 share under callback 0 still opens the login
	 * screen, while the one under callback 4 shows a WebDialog. Types 1, 2, 4 and 7 start nothing
	 * and report nothing, and type 9 reports 1 with no release.
	 */
	@Test
	public void sharesToFacebookByFeedOrRequestToEmailAndNowhereElse() throws InterruptedException {
		share(5, 0);
		assertEquals("com.facebook.LoginActivity", started());
		signedInToFacebook("basic_info");
		share(5, 0);
		assertEquals("com.facebook.LoginActivity", started());
		share(5, 4);
		idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof WebDialog);

		share(6, 0);
		// The started intent is a chooser, and the email itself sits in its EXTRA_INTENT.
		Intent email = shadowOf(texas).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Win", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Come play", email.getStringExtra(Intent.EXTRA_TEXT));
		for (int nothing : new int[] {1, 2, 4, 7}) {
			share(nothing, 3);
		}
		assertNull(started());
		share(9, 3);
		idle();
		assertEquals(Arrays.asList("3 1"), scripts());
	}

	/**
	 * Takes a JSON list of types. -1 is passed over and 6 starts one chooser. "{}" and "[0]" both
	 * lead to the Facebook login. Text that is not JSON starts nothing. Across the four calls
	 * under callback 7, one report and one release arrive. With publish_actions granted, the
	 * Facebook share reports 1 and then a release.
	 */
	@Test
	public void sharesToSeveralPlatformsWithTheDefaultSetForEmptyOrZero() throws InterruptedException {
		MyShareSDK.shareToMultiplePlatforms("[-1,6]", "Win", "Come play", "p.png", "d", "u", 7);
		assertEquals(Intent.ACTION_CHOOSER, started());
		assertNull(started());
		MyShareSDK.shareToMultiplePlatforms("{}", "Win", "Come play", "p.png", "d", "u", 7);
		assertEquals("com.facebook.LoginActivity", started());
		MyShareSDK.shareToMultiplePlatforms("[0]", "Win", "Come play", "p.png", "d", "u", 7);
		assertEquals("com.facebook.LoginActivity", started());
		MyShareSDK.shareToMultiplePlatforms("not json", "Win", "Come play", "p.png", "d", "u", 7);

		signedInToFacebook("publish_actions");
		// Reset to 0 before each Facebook share in this test and the next one.
		WebViewBridge.callbackId = 0;
		MyShareSDK.shareToMultiplePlatforms("[5]", "Win", "Come play", "p.png", "d", "u", 8);
		waitFor(() -> scripts().size() == 4);
		assertEquals(Arrays.asList("7 1", "release 7", "8 1", "release 8"), scripts());
	}

	/**
	 * A cancelled login, and then with basic_info a cancelled permission request, each report 1
	 * and release the callback. After the second cancel nothing more is launched.
	 */
	@Test
	public void aDeclinedLoginOrPublishPromptReportsFailureAndIsNotShownAgain() {
		WebViewBridge.callbackId = 0;
		MyShareSDK.shareToMultiplePlatforms("[5]", "Win", "Come play", "p.png", "d", "u", 7);
		cancelFacebookScreen();
		signedInToFacebook("basic_info");
		MyShareSDK.shareToMultiplePlatforms("[5]", "Win", "Come play", "p.png", "d", "u", 8);
		cancelFacebookScreen();
		assertNull(started());
		assertEquals(Arrays.asList("7 1", "release 7", "8 1", "release 8"), scripts());
	}

	/**
	 * The login cancel reports 1 under callback 6. Once signed in, the request dialog reports 0
	 * for a result that carries a request id, 2 for an empty bundle or a cancel, and 1 for any
	 * other error. ChangeJson with no rows gives a total of 0 and an empty data array.
	 */
	@Test
	public void theFriendRequestDialogReportsSentCancelledOrError() throws Exception {
		MyShareSDK.getFriendList(5, 1, 10, 6, "42");
		cancelFacebookScreen();
		signedInToFacebook();
		MyShareSDK.getFriendList(5, 1, 10, 6, "42");
		idle();
		WebDialog.OnCompleteListener dialog = ((WebDialog) ShadowDialog.getLatestDialog()).getOnCompleteListener();
		Bundle sent = new Bundle();
		sent.putString("request", "1234");
		dialog.onComplete(sent, null);
		dialog.onComplete(new Bundle(), null);
		dialog.onComplete(null, new FacebookOperationCanceledException());
		dialog.onComplete(null, new FacebookException("offline"));
		idle();
		assertEquals(Arrays.asList("6 1", "6 0", "6 2", "6 2", "6 1"), scripts());
		assertEquals("{\"total\":0,\"data\":[]}", MyShareSDK.ChangeJson(new String[0][], 0));
	}

	/**
	 * Signed out, isAuthorization reports 1 and releases, and getAuthorization with type 1 reports
	 * 1 with no release. Type 5 opens the login, whose cancel reports 1 under callback 5. Signed
	 * in, isAuthorization reports 0 and releases, and getAuthorization reports 0.
	 */
	@Test
	public void authorizationIsGivenByAnOpenFacebookSessionAndCheckedByTheCachedToken() {
		MyShareSDK.isAuthorization(5, 1);
		MyShareSDK.getAuthorization(1, 2);
		MyShareSDK.getAuthorization(5, 5);
		cancelFacebookScreen();
		signedInToFacebook();
		MyShareSDK.isAuthorization(5, 3);
		MyShareSDK.getAuthorization(5, 4);
		idle();
		assertEquals(Arrays.asList("1 1", "release 1", "2 1", "5 1", "3 0", "release 3", "4 0"), scripts());
	}

	/**
	 * When the answer starts with 200, the address is the third comma field with its quotes
	 * removed. Another status code in the body gives an empty string, and an HTTP 500 gives null.
	 * The geocoder's own host is reached through the test proxy, so the local server answers under
	 * /maps/geo.
	 */
	@Test
	public void getAddrReadsTheAddressFromTheGeocodersAnswer() {
		serve("/maps/geo", 200, "200,4,\"Main Street 1\",x".getBytes());
		assertEquals("Main Street 1", MyShareSDK.GetAddr("1.5", "2.5"));
		serve("/maps/geo", 200, "602,0,0,0".getBytes());
		assertEquals("", MyShareSDK.GetAddr("1.5", "2.5"));
		serve("/maps/geo", 500, new byte[0]);
		assertNull(MyShareSDK.GetAddr("1.5", "2.5"));
	}
}
