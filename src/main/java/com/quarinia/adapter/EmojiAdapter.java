/*
 * Shows a list of Unicode code points as single emoji characters, one per cell inflated from
 * emotion_cell_layout and drawn by a QuariNiaTextView whose holder is cached in the view tag.
 */
package com.quarinia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.quarinia.R;
import com.quarinia.emojicon.QuariNiaTextView;

import java.util.List;

/**
 * An adapter to display emojis given as code points.
 */
public final class EmojiAdapter extends ArrayAdapter<Integer> {

	Context context;

	public EmojiAdapter(Context context, List<Integer> emojis) {
		super(context, 0, emojis);
		this.context = context;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// A new holder is made on each call but discarded when a recycled view brings its own from
		// the tag.
		EmojiHolder holder = new EmojiHolder();
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.emotion_cell_layout, parent, false);
			holder.textView = (QuariNiaTextView) convertView
					.findViewById(R.id.textViewEmotion);
			convertView.setTag(holder);
		} else {
			holder = (EmojiHolder) convertView.getTag();
		}
		// toChars turns a code point above U+FFFF into a surrogate pair, so 0x1F600 becomes a
		// two-char string; a negative or out-of-range value throws IllegalArgumentException.
		holder.textView.setText(new String(
				Character.toChars(getItem(position).intValue())));
		return convertView;
	}

	final class EmojiHolder {
		QuariNiaTextView textView;
	}

}
