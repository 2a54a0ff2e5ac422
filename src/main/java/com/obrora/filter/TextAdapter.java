package com.obrora.filter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caltatec.R;

import java.util.List;

/**
 * Rows of plain text for the filter drop-downs. The adapter handles the row clicks itself: a click
 * marks the row as selected and then reports it through OnItemClickListener. The selected row gets
 * the selected background, every other row the normal one; either may be a drawable or a colour
 * resource.
 */
public class TextAdapter extends BaseAdapter {
	/** Rows of a first-level list (layout item_tab_parent); any other type uses item_tab_child. */
	public static final int TYPE_PARENT = 1;

	private Context					mContext;
	private List<String>			mList;
	private int						selectedPos		= -1;
	private int						selectedRes;
	private int						normalRes;
	private int						mType;
	/** Text size in sp; 0 keeps the size of the row layout. */
	private float					textSize;
	private OnItemClickListener		mOnItemClickListener;
	private View.OnClickListener	onClickListener;

	public TextAdapter(Context context, List<String> listData, int selectedRes, int normalRes) {
		this.mContext = context;
		this.mList = listData;
		this.selectedRes = selectedRes;
		this.normalRes = normalRes;
		onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int position = (Integer) view.getTag();
				setSelectedPosition(position);
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(view, position);
				}
			}
		};
	}

	public void setType(int type) {
		this.mType = type;
	}

	public void setTextSize(float tSize) {
		this.textSize = tSize;
	}

	/**
	 * Selects a row and redraws the list.
	 */
	public void setSelectedPosition(int pos) {
		selectedPos = pos;
		notifyDataSetChanged();
	}

	/**
	 * Selects a row without redrawing, for use before the adapter is shown.
	 */
	public void setSelectedPositionNoNotify(int pos) {
		selectedPos = pos;
	}

	public int getSelectedPosition() {
		return selectedPos;
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		mOnItemClickListener = l;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view;
		if (convertView == null) {
			int layout = mType == TYPE_PARENT ? R.layout.item_tab_parent : R.layout.item_tab_child;
			view = (TextView) LayoutInflater.from(mContext).inflate(layout, parent, false);
			view.setOnClickListener(onClickListener);
		} else {
			view = (TextView) convertView;
		}
		view.setTag(position);
		view.setText(mList.get(position));
		if (textSize > 0) {
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		}
		boolean selected = position == selectedPos;
		view.setSelected(selected);
		view.setBackgroundResource(selected ? selectedRes : normalRes);
		return view;
	}

	public interface OnItemClickListener {
		public void onItemClick(View view, int position);
	}
}
