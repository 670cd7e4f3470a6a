/*
 * Adapter that fills one chat_at_item row per string in the given name list, showing each name in
 * the row's at_name TextView.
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

public class AtItem extends BaseAdapter {
	private Context mContext;
	/**
	 * Starts at the list size, but setCount can change it; getView reads list.get(position), so a
	 * count above the list size makes rows past the end throw.
	 */
	private int length = 0;

	private List<String> list;

	public AtItem(Context context, List<String> atNameArrayList) {
		mContext = context;
		// The list is kept by reference, so later changes to its contents show in getView but not
		// in the stored count.
		list = atNameArrayList;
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
		// A new row caches its TextView in the view tag, so recycled rows skip findViewById.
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
