/*
 * Renders menu entries as the group rows of an expandable list that has no child rows. Each row
 * shows either a selected variant (selected icon, optionally recolored title, dark background) or
 * a normal variant, chosen by comparing its position with MenuFragment.mSelPos. The tag image's
 * visibility combines the item's tag, the "eatTag" value stored in XmlDB and
 * MenuFragment.showTagFlag. getVipIndex lets callers locate the entry whose id is "vip".
 */
package com.caltatec.main.adapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.db.XmlDB;
import com.entity.ParamMenuItem;
import com.selnerel.view.AsyncImageView;
import com.caltatec.R;
import com.caltatec.main.Home;
import com.caltatec.main.MenuFragment;

import java.util.List;

public class MenuAdapter extends BaseExpandableListAdapter {

	public static final String TAG = "MenuAdapter";
	private LayoutInflater mInflater;
	private List<ParamMenuItem> data;
	HomeHolder mMenuHolder;
	private XmlDB xmlDB;

	/**
	 * Linear scan that returns the first index whose id is "vip"; a null or empty list, or no
	 * match, also returns 0, so 0 cannot tell "vip at the top" apart from "not found".
	 */
	public int getVipIndex() {
		if (data != null && data.size() > 0) {
			for (int i = 0; i < data.size(); i++) {
				if (TextUtils.equals(data.get(i).id, "vip")) {
					return i;
				}
			}
		}
		return 0;
	}

	public MenuAdapter(Home context, List<ParamMenuItem> mItems) {
		data = mItems;
		mInflater = LayoutInflater.from(context);
		xmlDB = XmlDB.getInstance(context);
	}

	@Override
	public Object getGroup(int groupPosition) {
		return data.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return data.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Groups never have children: getChildrenCount returns 0, so the list has no child rows to
		// request through getChild or getChildView.
		return null;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// False tells the list that ids may not follow items across data changes, since they are
		// just positions.
		return false;
	}

	@Override
	public View getGroupView(int groupPos, boolean isExpanded, View mView, ViewGroup parent) {
		if (mView == null) {
			mMenuHolder = new HomeHolder();
			mView = mInflater.inflate(R.layout.menu_item, null);

			mMenuHolder.menuCopyIcon = (AsyncImageView) mView.findViewById(R.id.menuCopyIcon);
			mMenuHolder.menuIcon = (AsyncImageView) mView.findViewById(R.id.menuIcon);
			mMenuHolder.menuCopyTitle = (TextView) mView.findViewById(R.id.menuCopyTitle);
			// Captured at inflation, before any item color is applied, so it holds the layout's
			// own colors for restoring when a later item has no color.
			mMenuHolder.defaultCopyTitleColors = mMenuHolder.menuCopyTitle.getTextColors();
			mMenuHolder.menuTitle = (TextView) mView.findViewById(R.id.menuTitle);
			mMenuHolder.mIconCopyLayout = (LinearLayout) mView.findViewById(R.id.mIconCopyLayout);
			mMenuHolder.mIconLayout = (LinearLayout) mView.findViewById(R.id.mIconLayout);
			mMenuHolder.mMenuLayout = (RelativeLayout) mView.findViewById(R.id.mMenuLayout);

			mMenuHolder.mNewIcon = (TextView) mView.findViewById(R.id.mNewIcon);

			mMenuHolder.mTagImg = (AsyncImageView) mView.findViewById(R.id.mTagImg);

			mView.setTag(mMenuHolder);
		} else {
			mMenuHolder = (HomeHolder) mView.getTag();
		}
		
		// Cleared first so a recycled row does not briefly keep the previous item's images or text
		// while the new ones are set.
		mMenuHolder.menuCopyIcon.setUrl(null);
		mMenuHolder.menuIcon.setUrl(null);
		mMenuHolder.menuCopyTitle.setText("");
		mMenuHolder.menuTitle.setText("");
		
		// Both icon layouts are hidden here and exactly one is made visible below, according to
		// whether this row is selected.
		mMenuHolder.mIconCopyLayout.setVisibility(View.GONE);
		mMenuHolder.mIconLayout.setVisibility(View.GONE);
		
		
		mMenuHolder.menuCopyIcon.setUrl(data.get(groupPos).selected_ico);
		mMenuHolder.menuIcon.setUrl(data.get(groupPos).ico);
		mMenuHolder.menuCopyTitle.setText(data.get(groupPos).desc);

		// A non-empty color is parsed with Color.parseColor, for example "#FF0000"; items without
		// one get the saved default colors back.
		if (data.get(groupPos) != null && !TextUtils.isEmpty(data.get(groupPos).color)) {
			mMenuHolder.menuCopyTitle.setTextColor(Color.parseColor(data.get(groupPos).color));
		} else {
			mMenuHolder.menuCopyTitle.setTextColor(mMenuHolder.defaultCopyTitleColors);
		}
		mMenuHolder.menuTitle.setText(data.get(groupPos).desc);

		// The selected row gets a dark background and the selected-icon layout; every other row
		// gets a transparent background and the normal layout.
		if (MenuFragment.mSelPos == groupPos) {
			mMenuHolder.mMenuLayout.setBackgroundColor(Color.parseColor("#272727"));
			mMenuHolder.mIconCopyLayout.setVisibility(View.VISIBLE);
		} else {
			mMenuHolder.mMenuLayout.setBackgroundColor(Color.TRANSPARENT);
			mMenuHolder.mIconLayout.setVisibility(View.VISIBLE);
		}

		if (data.get(groupPos).show_new_ico == 1) {
			mMenuHolder.mNewIcon.setVisibility(View.VISIBLE);
		} else {
			mMenuHolder.mNewIcon.setVisibility(View.GONE);
		}

		// When the tag equals the stored eatTag, the image shows only if showTagFlag is 0;
		// otherwise it hides only if showTagFlag is 1. For example, a different tag with flag 0
		// shows, and the same tag with flag 2 hides.
		if (!TextUtils.isEmpty(data.get(groupPos).tag)) {
			mMenuHolder.mTagImg.setUrl(data.get(groupPos).tag);
			mMenuHolder.mTagImg.setVisibility(View.VISIBLE);
			String tempTag = xmlDB.getKeyStringValue("eatTag", "");
			if(TextUtils.equals(data.get(groupPos).tag,tempTag)){
				if(MenuFragment.showTagFlag == 0){
					mMenuHolder.mTagImg.setVisibility(View.VISIBLE);
				}else{
					mMenuHolder.mTagImg.setVisibility(View.GONE);
				}
			}else{
				mMenuHolder.mTagImg.setVisibility(View.VISIBLE);
				if(MenuFragment.showTagFlag == 1){
					mMenuHolder.mTagImg.setVisibility(View.GONE);
				}
			}
		} else {
			mMenuHolder.mTagImg.setVisibility(View.GONE);
		}

		return mView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Returns true for any child, though the list has none to select.
		return true;
	}

	class MenuHolder {

		TextView mItemTitle;

		RelativeLayout mItemBgLayout;

		TextView mNewTip;

		TextView mNewTip1;

	}

	/**
	 * View cache kept as the row's tag; getGroupView fills the fields it uses once at inflation.
	 */
	class HomeHolder {
		TextView mItemTitle;
		TextView mTitle1Des;
		AsyncImageView mIcon;
		TextView mNewTip;
		TextView mNewTip1;
		Button mVipIcon;
		RelativeLayout mHomeLayout;
		LinearLayout mIconLayout;
		LinearLayout mIconCopyLayout;
		RelativeLayout mMenuLayout;
		AsyncImageView menuCopyIcon;
		AsyncImageView menuIcon;
		TextView menuCopyTitle;
		ColorStateList defaultCopyTitleColors;
		TextView menuTitle;
		TextView mNewIcon;
		AsyncImageView mTagImg;
		TextView mNameTxt;
		TextView mKeyNumTxt;
	}

}
