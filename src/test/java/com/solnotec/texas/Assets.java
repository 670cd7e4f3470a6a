package com.solnotec.texas;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/** The centre colour of an image, to tell the placeholder pictures apart. */
final class Assets {
	static int pixel(Drawable drawable) {
		android.graphics.Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	static int pixel(String asset) {
		try (InputStream in = Texas.instance.getAssets().open(asset)) {
			return pixel(new BitmapDrawable(BitmapFactory.decodeStream(in)));
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
