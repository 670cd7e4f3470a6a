/*
 * Test helpers that tell images apart by the colour of their centre pixel. png builds a one-colour
 * picture for the server to hand out, and the two pixel overloads read the centre of a drawable or
 * of a packaged asset.
 */
package com.solnotec.texas;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/** Pictures for the tests: the centre colour of an image, and a served one of a given colour. */
final class Assets {
	/**
	 * The 40-pixel width is what FeedbackChatTest checks to tell a served avatar from the 80-pixel
	 * default.
	 */
	static byte[] png(int color) {
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	static int pixel(Drawable drawable) {
		android.graphics.Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	/**
	 * Reads the asset through the running Texas instance, so Texas must already be started; a
	 * missing asset fails the test with an AssertionError.
	 */
	static int pixel(String asset) {
		try (InputStream in = Texas.instance.getAssets().open(asset)) {
			return pixel(new BitmapDrawable(BitmapFactory.decodeStream(in)));
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
