package com.caltatec.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltatec.R;
import com.caltatec.chat.entity.ActionViewEntity;

import java.util.ArrayList;

/**
 * One page of the chat action panel: an icon with its label per cell. Taps are handled by the
 * grid's item click listener, which the chat screen sets by position.
 */
public class ActionAdapter extends BaseAdapter {

	private Context mCon;
	private ArrayList<ActionViewEntity> mActions;

	public ActionAdapter(Context con, ArrayList<ActionViewEntity> actions) {
		mCon = con;
		mActions = actions;
	}

	@Override
	public int getCount() {
		return mActions == null ? 0 : mActions.size();
	}

	@Override
	public Object getItem(int position) {
		return mActions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null || convertView.getTag() == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mCon).inflate(R.layout.chat_action_grid_item, parent, false);
			holder.mIcon = (ImageView) convertView.findViewById(R.id.mFaceIcon);
			holder.mName = (TextView) convertView.findViewById(R.id.mName);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ActionViewEntity action = mActions.get(position);
		holder.mIcon.setImageResource(action.mResId);
		holder.mName.setText(action.mName);
		return convertView;
	}

	static class ViewHolder {
		ImageView mIcon;
		TextView mName;
	}
}
