/*
 * Renders a timestamp divider row between chat messages. The constructor takes already formatted
 * text, and getView puts it into the row's single TextView, reusing recycled views through the
 * ViewHolder tag. The item is built from text alone, with no chat entity.
 */
package com.caltatec.chat.adapter;

import android.content.Context;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.caltatec.R;

/**
 * 时间戳(显示聊天时间)
 *
 */
public class TimeItem extends AbstractChatItem {
	private ViewHolder holder;
	public Spanned textData;
	public long time;

	public TimeItem(Spanned textData) {
		this.textData = textData;
	}

	public View getView(Context mCon, LayoutInflater inflater, View convertView) {
		if (null == convertView) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mCon).inflate(R.layout.chat_time_item, null);
			holder.chatTime = (TextView) convertView.findViewById(R.id.mChatTime);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		// The text is set on every bind, so a reused divider never keeps an older time.
		holder.chatTime.setText(textData);
		return convertView;
	}

	@Override
	public int getType() {
		return 11;
	}

	static class ViewHolder {
		TextView chatTime;
	}
}
