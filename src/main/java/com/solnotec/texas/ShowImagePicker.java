package com.solnotec.texas;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens the system's image picker and hands the picked image back as this activity's result.
 */
public class ShowImagePicker extends Activity {
	private static final int PICK_IMAGE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, PICK_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_IMAGE && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
		}
		finish();
	}
}
