package com.caltatec.main;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.caltatec.MyApp;
import com.caltatec.R;
import com.caltatec.login.factory.GuideHelper;
import com.caltatec.main.adapter.MenuAdapter;
import com.conts.IntPools;
import com.entity.ParamMenuItem;
import com.entity.ParamMyInfo;
import com.selnerel.view.AsyncImageView;
import com.task.ParamInit;
import com.util.ClickHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Home's sliding menu: the signed-in user's head, the page list (menu/index "menu", shown by
 * MenuAdapter) and the tool bar (menu/index "tool_bar": messages, notices, who liked me) with
 * their badges, plus the one-time guides over them. A tap hands the item to Home through
 * OnTabSelectedListener with the page action Home switches on.
 * <p>
 * An item of type TYPE_WEB is a web page at its action URL; its page action is its id when that
 * is "my_home" or "notice", otherwise "web". Any other item names its native page in action
 * ("event_list", "food", "nearby", "kiss", "kiss_my", "chat_list", "more", "recommend_app") and
 * its list endpoint in data.url.
 */
public class MenuFragment extends Fragment implements View.OnClickListener {
	public static final String TAG = "MenuFragment";

	public static final int TYPE_NATIVE = 1;
	public static final int TYPE_WEB = 2;

	/** Index of the selected page in mItems. */
	public static int mSelPos = 0;
	/** Which dining tags the list shows (see MenuAdapter): 0 the stored tag, 1 other tags. */
	public static int showTagFlag = 0;
	/** Likes given on the kiss page this session; the first one shows the kiss guide. */
	public static int mQinShuLiang = 0;

	public interface OnTabSelectedListener {
		void onTabSelected(String action, ParamMenuItem item);
	}

	public ArrayList<ParamMenuItem> listMenus;
	public ArrayList<ParamMenuItem> numMenus;
	/** The list shown; kept as one instance because the adapter holds it. */
	public List<ParamMenuItem> mItems = new ArrayList<ParamMenuItem>();
	public MenuAdapter mAdapter;

	public View mMsgBtn, mNoticeBtn, mHeartBtn;
	private TextView mMsgNum, mNoticeNum, mHeartNum;
	private ExpandableListView mMenuList;
	private AsyncImageView mHeadIcon;
	private TextView mNameTxt, mKeyNumTxt;
	private View mVipIcon;
	private View mKissGuide, mEatGuide, mChatGuide;

	private static final String CHAT_GUIDE_KEY = "isChatGuideShow";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.menu, container, false);
		root.findViewById(R.id.mHeadLayout).setOnClickListener(this);
		mHeadIcon = (AsyncImageView) root.findViewById(R.id.mHeadIcon);
		mNameTxt = (TextView) root.findViewById(R.id.mNameTxt);
		mKeyNumTxt = (TextView) root.findViewById(R.id.mKeyNumTxt);
		mVipIcon = root.findViewById(R.id.mVipIcon);

		mMsgBtn = root.findViewById(R.id.mMsgBtn);
		mNoticeBtn = root.findViewById(R.id.mNoticeBtn);
		mHeartBtn = root.findViewById(R.id.mHeartBtn);
		mMsgBtn.setOnClickListener(this);
		mNoticeBtn.setOnClickListener(this);
		mHeartBtn.setOnClickListener(this);
		mMsgNum = (TextView) root.findViewById(R.id.mMsgNum);
		mNoticeNum = (TextView) root.findViewById(R.id.mNoticeNum);
		mHeartNum = (TextView) root.findViewById(R.id.mHeartNum);

		mKissGuide = root.findViewById(R.id.mMenuGuideLayout);
		mEatGuide = root.findViewById(R.id.mMenuEatGuideLayout);
		mChatGuide = root.findViewById(R.id.mMenuChatGuideLayout);
		int[] guideButtons = { R.id.mMenuKissBtn, R.id.mMenuKissBtn1, R.id.mMenuEatBtn, R.id.mMenuEatBtn1,
				R.id.mMenuChatBtn, R.id.mMenuChatBtn1 };
		for (int id : guideButtons) {
			root.findViewById(id).setOnClickListener(this);
		}

		mMenuList = (ExpandableListView) root.findViewById(R.id.mMenuList);
		mMenuList.setGroupIndicator(null);
		mAdapter = new MenuAdapter((Home) getActivity(), mItems);
		mMenuList.setAdapter(mAdapter);
		mMenuList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int pos, long id) {
				v.startAnimation(IntPools.getAlphaAnim());
				if (!ClickHelper.isFastDoubleClick() && pos < mItems.size()) {
					selectItem(pos);
				}
				return true;
			}
		});
		if (listMenus != null || numMenus != null) {
			buildMenu();
		}
		refreshHomeMenu();
		return root;
	}

	/** Shows listMenus and binds the tool bar to numMenus. */
	public void buildMenu() {
		mItems.clear();
		if (listMenus != null) {
			mItems.addAll(listMenus);
		}
		if (mSelPos >= mItems.size()) {
			mSelPos = 0;
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		if (mMsgBtn != null) {
			bindToolButton(mMsgBtn, findByAction("chat_list"));
			bindToolButton(mNoticeBtn, findByAction("notice"));
			bindToolButton(mHeartBtn, findByAction("kiss_my"));
		}
		refreshHomeMenu();
	}

	/** The button opens item's page and shows its name. */
	private void bindToolButton(View button, ParamMenuItem item) {
		button.setTag(item);
		if (item != null && !TextUtils.isEmpty(item.desc) && button instanceof TextView) {
			((TextView) button).setText(item.desc);
		}
	}

	/** The page action Home switches on for this item. */
	public static String getTabAction(ParamMenuItem item) {
		if (item == null) {
			return null;
		}
		if (item.type == TYPE_WEB || (item.action != null && item.action.startsWith("http"))) {
			if (TextUtils.equals(item.id, "my_home") || TextUtils.equals(item.id, "notice")) {
				return item.id;
			}
			return "web";
		}
		return item.action;
	}

	/** The tool bar item, or else the list item, whose page action is action. */
	private ParamMenuItem findByAction(String action) {
		if (numMenus != null) {
			for (ParamMenuItem i : numMenus) {
				if (TextUtils.equals(getTabAction(i), action)) {
					return i;
				}
			}
		}
		for (ParamMenuItem i : mItems) {
			if (TextUtils.equals(getTabAction(i), action)) {
				return i;
			}
		}
		return null;
	}

	private int indexOfId(String id) {
		for (int i = 0; i < mItems.size(); i++) {
			if (TextUtils.equals(mItems.get(i).id, id)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Marks the list item with this id as selected. With no such id: when Home has no page yet,
	 * the item marked default_open (else the first) is selected and its page action given to Home;
	 * otherwise the selection stays.
	 */
	public void initPageIndex(String id) {
		int pos = id == null ? -1 : indexOfId(id);
		Home home = getActivity() instanceof Home ? (Home) getActivity() : null;
		if (pos < 0 && home != null && home.mGoToAction == null && mItems.size() > 0) {
			pos = 0;
			for (int i = 0; i < mItems.size(); i++) {
				if (mItems.get(i).default_open == 1) {
					pos = i;
					break;
				}
			}
			home.mGoToAction = getTabAction(mItems.get(pos));
		}
		if (pos >= 0) {
			mSelPos = pos;
		} else if (mSelPos >= mItems.size()) {
			mSelPos = 0;
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	private void selectItem(int pos) {
		mSelPos = pos;
		ParamMenuItem item = mItems.get(pos);
		if (TextUtils.equals(item.id, "search_event_same_city") && MyApp.city_new != 0) {
			MyApp.city_new = 0;
			item.show_new_ico = 0;
		}
		mAdapter.notifyDataSetChanged();
		openTab(getTabAction(item), item);
	}

	private void openTab(String action, ParamMenuItem item) {
		Activity act = getActivity();
		if (action != null && act instanceof OnTabSelectedListener) {
			((OnTabSelectedListener) act).onTabSelected(action, item);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.mMsgBtn || id == R.id.mNoticeBtn || id == R.id.mHeartBtn) {
			v.startAnimation(IntPools.getAlphaAnim());
			String action = id == R.id.mMsgBtn ? "chat_list" : id == R.id.mNoticeBtn ? "notice" : "kiss_my";
			ParamMenuItem item = v.getTag() instanceof ParamMenuItem ? (ParamMenuItem) v.getTag() : findByAction(action);
			int pos = item == null ? -1 : mItems.indexOf(item);
			if (pos >= 0) {
				mSelPos = pos;
				mAdapter.notifyDataSetChanged();
			}
			openTab(action, item);
		} else if (id == R.id.mHeadLayout) {
			int pos = indexOfId("my_home");
			if (pos >= 0) {
				selectItem(pos);
			}
		} else if (id == R.id.mMenuKissBtn || id == R.id.mMenuKissBtn1) {
			GuideHelper.getInstance(getActivity().getApplicationContext()).saveIsKissGuideShow();
			mKissGuide.setVisibility(View.GONE);
			if (id == R.id.mMenuKissBtn) {
				mHeartBtn.performClick();
			}
		} else if (id == R.id.mMenuEatBtn || id == R.id.mMenuEatBtn1) {
			GuideHelper.getInstance(getActivity().getApplicationContext()).saveIsEatGuideShow();
			mEatGuide.setVisibility(View.GONE);
			int pos = indexOfId("food");
			if (id == R.id.mMenuEatBtn && pos >= 0) {
				selectItem(pos);
			}
		} else if (id == R.id.mMenuChatBtn || id == R.id.mMenuChatBtn1) {
			getPref().edit().putInt(CHAT_GUIDE_KEY, 0).commit();
			mChatGuide.setVisibility(View.GONE);
			if (id == R.id.mMenuChatBtn) {
				mMsgBtn.performClick();
			}
		}
	}

	private SharedPreferences getPref() {
		return getActivity().getSharedPreferences("mPermanent", Context.MODE_PRIVATE);
	}

	/** The signed-in user's face, name, keys and VIP mark. */
	public void refreshHomeMenu() {
		if (mNameTxt == null || getActivity() == null) {
			return;
		}
		ParamMyInfo info = ParamInit.mParamInfo != null ? ParamInit.mParamInfo : ParamInit.getInfo(getActivity());
		if (info == null) {
			mHeadIcon.setUrl(null);
			mNameTxt.setText("");
			mKeyNumTxt.setVisibility(View.GONE);
			mVipIcon.setVisibility(View.GONE);
			return;
		}
		mHeadIcon.setUrl(info.face_url);
		mNameTxt.setText(info.nickname);
		mKeyNumTxt.setVisibility(View.VISIBLE);
		mKeyNumTxt.setText(String.valueOf(info.key_num));
		mVipIcon.setVisibility(info.is_vip == 1 ? View.VISIBLE : View.GONE);
	}

	/** New-visitor dot on "my home". */
	public void refreshVisitMenu() {
		refreshTipInMenu("my_home", MyApp.visit_new);
	}

	public void refreshChatMsg() {
		showNum(mMsgNum, MyApp.msg_unread);
	}

	public void refreshKissMsg() {
		showNum(mHeartNum, MyApp.fans_new + MyApp.friend_new);
	}

	public void refresNoticeMenu() {
		showNum(mNoticeNum, MyApp.notification_unread);
	}

	private void showNum(TextView badge, int num) {
		if (badge == null) {
			return;
		}
		if (num > 0) {
			badge.setText(num > 99 ? "99+" : String.valueOf(num));
			badge.setVisibility(View.VISIBLE);
		} else {
			badge.setVisibility(View.GONE);
		}
	}

	/** Shows (num > 0) or hides the new-dot of the items with this id. */
	public void refreshTipInMenu(String id, int num) {
		boolean changed = false;
		for (ParamMenuItem i : mItems) {
			if (TextUtils.equals(i.id, id)) {
				int show = num > 0 ? 1 : 0;
				changed |= i.show_new_ico != show;
				i.show_new_ico = show;
			}
		}
		if (changed && mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Shows at most one one-time guide: the kiss guide after the first like, the dining guide
	 * while the dining page is unvisited, the messages guide when messages are waiting.
	 */
	public void checkShowGuide() {
		if (mKissGuide == null || getActivity() == null) {
			return;
		}
		if (mKissGuide.getVisibility() == View.VISIBLE || mEatGuide.getVisibility() == View.VISIBLE
				|| mChatGuide.getVisibility() == View.VISIBLE) {
			return;
		}
		GuideHelper guide = GuideHelper.getInstance(getActivity().getApplicationContext());
		if (mQinShuLiang > 0 && guide.isKissGuideShow()) {
			show(mKissGuide);
		} else if (indexOfId("food") >= 0 && guide.isEatGuideShow()) {
			show(mEatGuide);
		} else if (MyApp.msg_unread > 0 && getPref().getInt(CHAT_GUIDE_KEY, 1) == 1) {
			show(mChatGuide);
		}
	}

	private void show(View guide) {
		guide.setVisibility(View.VISIBLE);
		guide.bringToFront();
	}
}
