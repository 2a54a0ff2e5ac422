package com.obrora.filter;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ToggleButton;

import com.caltatec.R;
import com.entity.Sign;

import java.util.ArrayList;

/**
 * A bar of tabs; each tab drops down its own filter view below the bar.
 * <p>
 * setValue builds one ToggleButton per filter view (layout toggle_button inside
 * toggle_button_layout). Checking a tab opens a popup under the bar that shows that tab's view on a
 * dimmed background; tapping the dimmed part, the same tab again or Back (onPressBack) closes it.
 * The toggle buttons are public in mToggleBtn: callers keep each tab's current Sign as the
 * button's tag, and the tag (or, while there is none, the view's getSign()) is handed to the
 * view's show(Sign) when its drop-down opens; hide() is called when it closes.
 */
public class ExpandTabView extends LinearLayout implements PopupWindow.OnDismissListener {
	/** Share of the room below the bar that a drop-down may fill. */
	private static final float		MAX_HEIGHT_RATIO	= 2f / 3f;

	public ArrayList<ToggleButton>	mToggleBtn			= new ArrayList<ToggleButton>();
	/** The wrapper layouts of the toggle buttons, in the same order. */
	private ArrayList<View>			mTabLayouts			= new ArrayList<View>();
	private ArrayList<View>			mViewArray			= new ArrayList<View>();
	/** One frame per filter view inside the popup; only the open tab's frame is visible. */
	private ArrayList<MaxHeightFrame> mFrames			= new ArrayList<MaxHeightFrame>();
	private Context					mContext;
	private PopupWindow				popupWindow;
	private FrameLayout				mPopLayout;
	private int						selectPosition		= -1;

	public ExpandTabView(Context context) {
		super(context);
		init(context);
	}

	public ExpandTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		setOrientation(LinearLayout.HORIZONTAL);
		mPopLayout = new FrameLayout(context);
		mPopLayout.setBackgroundColor(0x88000000);
		// A tap on the dimmed part (outside the filter view) closes the drop-down.
		mPopLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onPressBack();
			}
		});
	}

	/**
	 * Builds the tabs: one per view, titled by the entry of textArray at the same index. Calling it
	 * again replaces the previous tabs.
	 */
	public void setValue(ArrayList<String> textArray, ArrayList<View> viewArray) {
		onPressBack();
		removeAllViews();
		mToggleBtn.clear();
		mTabLayouts.clear();
		mFrames.clear();
		mPopLayout.removeAllViews();
		mViewArray = new ArrayList<View>(viewArray);
		LayoutInflater inflater = LayoutInflater.from(mContext);
		for (int i = 0; i < mViewArray.size(); i++) {
			ViewGroup tabLayout = (ViewGroup) inflater.inflate(R.layout.toggle_button_layout, this, false);
			final ToggleButton tButton = (ToggleButton) inflater.inflate(R.layout.toggle_button, tabLayout, false);
			tabLayout.addView(tButton, 0);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
			addView(tabLayout, lp);
			mTabLayouts.add(tabLayout);
			mToggleBtn.add(tButton);
			String title = i < textArray.size() ? textArray.get(i) : null;
			setButtonText(tButton, title);
			final int position = i;
			tButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onTabClicked(position);
				}
			});

			View view = mViewArray.get(i);
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			MaxHeightFrame frame = new MaxHeightFrame(mContext);
			// The filter view consumes its own taps, so they do not reach the dimmed background.
			frame.setClickable(true);
			frame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			frame.setVisibility(View.GONE);
			mPopLayout.addView(frame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			mFrames.add(frame);
		}
	}

	/**
	 * Shows the choice's title on the tab at position. A null choice or title leaves it unchanged.
	 */
	public void setTitle(Sign s, int position) {
		if (s == null || s.mTitle == null || position < 0 || position >= mToggleBtn.size()) {
			return;
		}
		setButtonText(mToggleBtn.get(position), s.mTitle);
	}

	/**
	 * Closes an open drop-down.
	 * 
	 * @return true if one was open
	 */
	public boolean onPressBack() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			return true;
		}
		return false;
	}

	/**
	 * Shows the tab at position again after hidePopLayout.
	 */
	public void showPopLayout(int position) {
		if (position >= 0 && position < mTabLayouts.size()) {
			mTabLayouts.get(position).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Takes the tab at position out of the bar (the other tabs share its room), closing its
	 * drop-down if that one is open.
	 */
	public void hidePopLayout(int position) {
		if (position >= 0 && position < mTabLayouts.size()) {
			if (position == selectPosition) {
				onPressBack();
			}
			mTabLayouts.get(position).setVisibility(View.GONE);
		}
	}

	private void setButtonText(ToggleButton button, String text) {
		String t = text == null ? "" : text;
		button.setTextOn(t);
		button.setTextOff(t);
		button.setText(t);
	}

	private void onTabClicked(int position) {
		ToggleButton tButton = mToggleBtn.get(position);
		if (!tButton.isChecked()) {
			// The open tab was tapped again.
			onPressBack();
			return;
		}
		for (int i = 0; i < mToggleBtn.size(); i++) {
			if (i != position) {
				mToggleBtn.get(i).setChecked(false);
			}
		}
		if (selectPosition >= 0 && selectPosition != position) {
			hideView(selectPosition);
		}
		selectPosition = position;
		for (int i = 0; i < mFrames.size(); i++) {
			mFrames.get(i).setVisibility(i == position ? View.VISIBLE : View.GONE);
		}
		View view = mViewArray.get(position);
		if (view instanceof ViewBaseAction) {
			// The tab's tag holds the choice it shows; before one is made, the view's own Sign.
			Object tag = tButton.getTag();
			Sign s = tag instanceof Sign ? (Sign) tag : ((ViewBaseAction) view).getSign();
			if (s != null) {
				((ViewBaseAction) view).show(s);
			}
		}
		showPopup();
	}

	private void showPopup() {
		int[] location = new int[2];
		getLocationOnScreen(location);
		Rect frame = new Rect();
		getWindowVisibleDisplayFrame(frame);
		int below = frame.bottom - (location[1] + getHeight());
		if (below <= 0) {
			below = getResources().getDisplayMetrics().heightPixels / 2;
		}
		for (int i = 0; i < mFrames.size(); i++) {
			mFrames.get(i).mMaxHeight = (int) (below * MAX_HEIGHT_RATIO);
		}
		if (popupWindow == null) {
			popupWindow = new PopupWindow(mPopLayout, ViewGroup.LayoutParams.MATCH_PARENT, below);
			popupWindow.setFocusable(false);
			popupWindow.setOutsideTouchable(false);
			popupWindow.setBackgroundDrawable(new ColorDrawable(0));
			popupWindow.setOnDismissListener(this);
		} else {
			popupWindow.setHeight(below);
		}
		if (popupWindow.isShowing()) {
			popupWindow.update(this, ViewGroup.LayoutParams.MATCH_PARENT, below);
		} else {
			popupWindow.showAsDropDown(this, 0, 0);
		}
	}

	private void hideView(int position) {
		if (position >= 0 && position < mViewArray.size()) {
			View view = mViewArray.get(position);
			if (view instanceof ViewBaseAction) {
				((ViewBaseAction) view).hide();
			}
		}
	}

	@Override
	public void onDismiss() {
		for (int i = 0; i < mToggleBtn.size(); i++) {
			mToggleBtn.get(i).setChecked(false);
		}
		hideView(selectPosition);
		selectPosition = -1;
	}

	/**
	 * Frame that lets its filter view be as tall as its content, up to mMaxHeight.
	 */
	private static class MaxHeightFrame extends FrameLayout {
		int	mMaxHeight;

		MaxHeightFrame(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			if (mMaxHeight > 0) {
				int size = MeasureSpec.getSize(heightMeasureSpec);
				int mode = MeasureSpec.getMode(heightMeasureSpec);
				int max = mode == MeasureSpec.UNSPECIFIED ? mMaxHeight : Math.min(size, mMaxHeight);
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST);
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
