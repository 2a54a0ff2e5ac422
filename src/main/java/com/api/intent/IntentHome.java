/*
 * Routes page names from the web layer to this app's Activities for the shared IntentHelperFacade.
 * registerClass adds name-to-Activity entries to the facade's route map, and registerIntentFilter
 * adds seven IntentFilter objects. The facade tries those filters first, in list order, for a
 * matching name. Each filter here fills the Intent, starts the Activity itself and returns true,
 * so a name with both a filter and a class entry never reaches the plain route. Names with only a
 * class entry, such as "my_event" or PWD_PAGE, take the facade's default path, which copies each
 * value as a String extra.
 */
package com.api.intent;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.conts.StringPools;
import com.entity.EatStatusEntityBack;
import com.caltatec.chat.Chat;
import com.caltatec.eat.series.EatDetail;
import com.caltatec.eat.series.EatMyPubList;
import com.caltatec.eat.series.EatPubStep1;
import com.caltatec.eat.series.ShopLikeList;
import com.caltatec.event.Event;
import com.caltatec.main.Home;
import com.caltatec.more.Recommend;
import com.caltatec.pwd.LockSwitcher;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers no request codes or result filters, so none of its pages are set up to hand a result
 * back to the web layer.
 */
public class IntentHome implements IIntentHelper {
	/**
	 * TAG
	 */
	protected static final String TAG = "IntentHome";
	/**
	 * Home页主pager名字
	 */
	public static final String EVENT_LIST_PAGE = "event";
	
	public static final String KISS_PAGE = "kiss";
	
	public static final String PWD_PAGE = "gesturePasswordPage";
	
	public static final String CHAT_PAGE = "chat_box";

	public static final String CHAT_EAT_PAGE = "open_chat";

	public static final String EAT_DETAIL_PAGE = "eat_detail";

	public static final String EAT_MY_PUB_PAGE = "my_eat";

	public static final String EAT_PUBLISH_PAGE = "eat_publish";
	
	public static final String RecommendPage = "recommend_app";

	public static final String SHOP_LIKE_PAGE = "eat_follow_shop";

	/**
	 * 活动列表页的IntentFilter
	 */
	private IntentFilter mDiaryFilter = new IntentFilter(
			"event_list") {

		@Override
		public boolean startActivity(Context mCon, String intentName,
				Map<String, String> intentValue, Intent intent) {
			// A null intent means the caller passed no native data; a fresh one is made so both
			// cases share the same code.
			if (intent == null) {
				intent = new Intent();
			}
			// CLEAR_TOP brings an existing Home back to the top instead of stacking another copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(mCon, Home.class);
			JSONObject j = new JSONObject();
			if (intentValue != null) {
				for (String key : intentValue.keySet()) {
					try {
						// A failed put is printed and that key is skipped; the loop goes on with
						// the rest.
						j.put(key, intentValue.get(key));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			// All values travel as one JSON text next to the "To" target; for example, {id=3} is
			// sent as webData {"id":"3"}.
			intent.putExtra("webData", j.toString());
			intent.putExtra("To", "event_list");

			mCon.startActivity(intent);

			return true;
		}
	};

	/**
	 * 我的活动
	 */
	private IntentFilter mEatMyPubFilter = new IntentFilter(
			EAT_MY_PUB_PAGE) {

		@Override
		public boolean startActivity(Context mCon, String intentName,
				Map<String, String> intentValue, Intent intent) {
			if (intent == null) {
				intent = new Intent();
			}
			intent.setClass(mCon, EatMyPubList.class);
			if (intentValue != null) {
				for (String key : intentValue.keySet()) {
					intent.putExtra(key, intentValue.get(key));
				}
			}
			// Tags the launch as coming from the web layer under the shared key in StringPools.
			intent.putExtra(StringPools.mFromKey, "web");
			mCon.startActivity(intent);

			return true;
		}
	};

	private IntentFilter mChatFilter = new IntentFilter(
			CHAT_PAGE) {

		@Override
		public boolean startActivity(Context mCon, String intentName,
									 Map<String, String> intentValue, Intent intent) {
			if (intent == null) {
				intent = new Intent();
			}
			intent.setClass(mCon, Chat.class);
			if (intentValue != null) {
				for (String key : intentValue.keySet()) {
					intent.putExtra(key, intentValue.get(key));
				}
			}
			intent.putExtra(StringPools.mFromKey, "web");
			mCon.startActivity(intent);

			return true;
		}
	};


	private IntentFilter mKissFilter = new IntentFilter(
			KISS_PAGE) {

		@Override
		public boolean startActivity(Context mCon, String intentName,
				Map<String, String> intentValue, Intent intent) {
			if (intent == null) {
				intent = new Intent();
			}
			// Like the event list filter, this one reuses Home with CLEAR_TOP. Only the "To" value
			// kiss is put on the Intent.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(mCon, Home.class);
			JSONObject j = new JSONObject();
			if (intentValue != null) {
				for (String key : intentValue.keySet()) {
					try {
						j.put(key, intentValue.get(key));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			intent.putExtra("To", KISS_PAGE);
			mCon.startActivity(intent);
			return true;
		}
	};

	

	/**
	 * 吃详情
	 */
	private IntentFilter mEatDetailFilter = new IntentFilter(EAT_DETAIL_PAGE) {

		@Override
		public boolean startActivity(Context mCon, String intentName,
				Map<String, String> intentValue, Intent intent) {
			if (intent == null) {
				intent = new Intent();
			}
			intent.setClass(mCon, EatDetail.class);
			JSONObject j = new JSONObject();

			// Empty-string defaults mean EatDetail always gets both extras, even when a key is
			// absent.
			String eat_id = "";
			String publish_uid = "";
			if (intentValue != null) {
				for (String key : intentValue.keySet()) {
					try {
						j.put(key, intentValue.get(key));
						// Both reads run after every put. A read throws a JSONException, which is
						// printed and ignored, until its key has been copied into j. With
						// {event_id=5, publish_uid=9}, both variables hold their values once both
						// keys are in j, whatever the map's order.
						eat_id = j.getString("event_id");
						publish_uid = j.getString("publish_uid");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			intent.putExtra("event_id", eat_id);
			intent.putExtra("publish_uid", publish_uid);
			mCon.startActivity(intent);

			return true;
		}
	};
	
	/**
	 * 我的关注店铺
	 */
	private IntentFilter mShopLikeFilter = new IntentFilter(SHOP_LIKE_PAGE) {

		@Override
		public boolean startActivity(Context mCon, String intentName,
				Map<String, String> intentValue, Intent intent) {
			if (intent == null) {
				intent = new Intent();
			}
			intent.setClass(mCon, ShopLikeList.class);
			if (intentValue != null) {
				for (String key : intentValue.keySet()) {
					intent.putExtra(key, intentValue.get(key));
				}
			}
			intent.putExtra(StringPools.mFromKey, "web");
			mCon.startActivity(intent);

			return true;
		}
	};

	/**
	 * 发布Filter
	 */
	private IntentFilter mEatPublishFilter = new IntentFilter(EAT_PUBLISH_PAGE) {

		@Override
		public boolean startActivity(Context mCon, String intentName,
				Map<String, String> intentValue, Intent intent) {
			if (intent == null) {
				intent = new Intent();
			}
			// Only six known keys are read into one EatStatusEntityBack that is sent as a single
			// extra; any other key is dropped.
			EatStatusEntityBack back = new EatStatusEntityBack();
			intent.setClass(mCon, EatPubStep1.class);
			if (intentValue != null) {
				for (String key : intentValue.keySet()) {
					if (TextUtils.equals(key, "coefficient")) {
						// coefficient must be decimal text like "1.5", and is_can_hide must be
						// integer text like "1". Otherwise valueOf throws NumberFormatException,
						// which nothing here catches.
						back.coefficient = Double.valueOf(intentValue.get(key));
					} else if (TextUtils.equals(key, "sincerity_balance")) {
						back.sincerity_balance = intentValue.get(key);
					} else if (TextUtils.equals(key, "min_sincerity")) {
						back.min_sincerity = intentValue.get(key);
					} else if (TextUtils.equals(key, "hide_need_sincerity")) {
						back.hide_need_sincerity = intentValue.get(key);
					} else if (TextUtils.equals(key, "intro_tips")) {
						back.intro_tips = intentValue.get(key);
					} else if (TextUtils.equals(key, "is_can_hide")) {
						back.is_can_hide = Integer.valueOf(intentValue.get(key));
					}
				}
			}
			intent.putExtra("EatStatusEntityBack", back);
			intent.putExtra(StringPools.mFromKey, "web");
			mCon.startActivity(intent);

			return true;
		}
	};

	@Override
	public void registerClass(Map<String, Class> classMap) {

		// These entries are used only when no filter takes the name. For example, "open_chat"
		// reaches Chat through the facade's default path, while "chat_box" goes through
		// mChatFilter.
		classMap.put("event_list", Home.class);
		classMap.put(CHAT_PAGE, Chat.class);
		classMap.put(CHAT_EAT_PAGE, Chat.class);
		classMap.put("my_event", Event.class);
		classMap.put(RecommendPage, Recommend.class);
		classMap.put(PWD_PAGE, LockSwitcher.class);
		classMap.put(EAT_MY_PUB_PAGE, EatMyPubList.class);
		classMap.put(SHOP_LIKE_PAGE, ShopLikeList.class);
		classMap.put(EAT_PUBLISH_PAGE, EatPubStep1.class);
	}

	@Override
	public void registerIntentFilter(List<IntentFilter> intentFilterList) {
		// The order sets which filter is tried first. The seven names are distinct, so at most one
		// of them matches a given name.
		intentFilterList.add(mDiaryFilter);
		intentFilterList.add(mChatFilter);
		intentFilterList.add(mKissFilter);
		intentFilterList.add(mEatDetailFilter);
		intentFilterList.add(mEatMyPubFilter);
		intentFilterList.add(mShopLikeFilter);
		intentFilterList.add(mEatPublishFilter);
	}

	@Override
	public void registerRequestCode(Map<String, Integer> requestCodeMap) {		
		
	}

	@Override
	public void registerResultFilter(List<ResultFilter> resultFilterList) {

	}

}
