/*
 * Adapter for a grid of chat emoticons, loaded once from the app assets into one list: first the
 * res/chat/emo images, then the res/chat/pokerface images. Chat.emo_index picks the group: value 2
 * shifts positions by 12 into the second group and uses a taller cell. getCount reports only the
 * first group's size unless setCount changes it.
 */
package com.solnotec.texas.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.solnotec.texas.Chat;
import com.solnotec.texas.Texas;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class EmotionItem extends BaseAdapter {
	private int length = 0;
	private List<BitmapDrawable> imgs = null;
	private Context context;

	public EmotionItem(Context _context) {
		context = _context;
		initImg();
	}

	public BitmapDrawable getEmoImg(int index) {
		return imgs.get(index);
	}

	/**
	 * An asset that fails to open is logged and skipped, so the list can hold fewer than 24 images
	 * and later ones move down.
	 */
	private void initImg() {
		int i;
		imgs = new ArrayList<BitmapDrawable>();
		for (i = 0; i < 12; i++) 
		{
			String res = "res/chat/emo/" + (i + 1) + ".png";
			BitmapDrawable bbg = null;
			try 
			{
				InputStream in = Texas.instance.getAssets().open(res);
				Bitmap bg = BitmapFactory.decodeStream(in);
				in.close();
				bbg = new BitmapDrawable(bg);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}

			if (bbg != null) {
				imgs.add(bbg);
			}
		}
		// The count is taken after the first group only; the second group is reached through the
		// offset in getView.
		length = imgs.size();
		for (i = 0; i < 12; i++) {
			String res = "res/chat/pokerface/" + (i + 1) + ".png";
			BitmapDrawable bbg = null;
			try {
				InputStream in = Texas.instance.getAssets().open(res);
				Bitmap bg = BitmapFactory.decodeStream(in);
				in.close();
				bbg = new BitmapDrawable(bg);
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (bbg != null) {
				imgs.add(bbg);
			}
		}
	}

	@Override
	public int getCount() {
		return length;
	}

	public void setCount(int _length) {
		length = _length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int emo_index = Chat.emo_index;
		int padding = 10;
		// The default cell is square, 3/22 of the screen width: 90 pixels on a 660-pixel screen.
		int width = Texas.instance.getWindowManager().getDefaultDisplay()
				.getWidth() * 3 / 22;
		int height = width;
		int mPosition = position;
		// The offset of 12 lands on the second group only when all twelve first-group images
		// loaded. A 660-pixel screen gives a 60 by 83 cell here.
		if (emo_index == 2) {
			mPosition += 12;
			padding = 10;
			width = Texas.instance.getWindowManager().getDefaultDisplay().getWidth() * 55 / 600;
			height = Texas.instance.getWindowManager().getDefaultDisplay().getWidth() * 76 / 600;
		}

		ImageView imageView;
		if (convertView == null) 
		{
			imageView = new ImageView(context);
			// The 100 by 100 size is only a starting value; the size below is set on every call,
			// for new and recycled views.
			imageView.setLayoutParams(new AbsListView.LayoutParams(100, 100));
			imageView.setAdjustViewBounds(true);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} 
		else 
		{
			imageView = (ImageView) convertView;
		}
		imageView.setBackgroundDrawable(imgs.get(mPosition));
		ViewGroup.LayoutParams bgParams = imageView.getLayoutParams();
		bgParams.height = height;
		bgParams.width = width;
		imageView.setLayoutParams(bgParams);
		imageView.setPadding(padding, padding, padding, padding);
		return imageView;
	}
}
