/*
 * Opens ShowImagePicker the way Texas does, through its gotoShowImagePickerView message, and
 * checks that it asks the system to pick an image. Then it answers that request: an accepted pick
 * comes back unchanged as the picker's own result, and a cancel only finishes the picker.
 */
package com.solnotec.texas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class ShowImagePickerTest extends StartedTexas {
	private ShowImagePicker activity;
	private ShadowActivity picker;
	private Intent pick;

	/**
	 * Keeps the pick request that onCreate started, so each test can answer it.
	 */
	private void openPicker() {
		texas.sendMessage(Texas.gotoShowImagePickerView);
		activity = launched(ShowImagePicker.class).get();
		picker = shadowOf(activity);
		pick = picker.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
	}

	@Test
	public void handsThePickedImageBackAsItsResult() {
		openPicker();
		Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
		picker.receiveResult(pick, Activity.RESULT_OK, picked);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, picker.getResultCode());
		assertEquals(picked.getData(), picker.getResultIntent().getData());
	}

	@Test
	public void aCancelJustFinishes() {
		openPicker();
		picker.receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
		// The cancel path never calls setResult, so the picker keeps Android's default result
		// code, RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, picker.getResultCode());
	}
}
