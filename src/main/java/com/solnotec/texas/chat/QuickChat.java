/*
 * Adapter that shows quick-chat phrases, one row per string, reusing the chat_at_item layout and
 * its at_name TextView.
 */
package com.solnotec.texas.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solnotec.texas.ida.R;

import java.util.List;

public class QuickChat extends BaseAdapter {
	private Context mContext;
	/**
	 * Starts at the list size; setCount can change it, but getView indexes the list directly, so a
	 * larger count makes rows past the end throw.
	 */
	private int length = 0;

	private List<String> list;

	public QuickChat(Context context, List<String> quickArrayList) {
		mContext = context;
		list = quickArrayList;
		length = list.size();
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
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row stores its TextView in the view tag, so recycled rows reuse it without another
		// lookup.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.chat_at_item, null);
			ItemViewCache viewCache = new ItemViewCache();
			viewCache.atBut = (TextView) convertView
					.findViewById(R.id.at_name);
			convertView.setTag(viewCache);
		}
		ItemViewCache cache = (ItemViewCache) convertView.getTag();
		cache.atBut.setText(list.get(position));
		return convertView;
	}

	private class ItemViewCache {
		public TextView atBut;
	}
}
