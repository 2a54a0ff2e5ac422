/*
 * Turns ChatEntity messages into IChatItem rows for the chat screen held by mChat, and keeps the
 * shared row list mChat.mItems ordered with TimeItem separators. The send methods (bornTxtItem,
 * bornImgItem, bornLbsItem, bornVoiceItem, bornGiftItem) build an outgoing entity from
 * mChat.mDetail and the user's info, append it through addChatItem, refresh the adapter, queue it
 * with MsgQueue and scroll to the end. Loaded batches go through reviseChatItems, which chooses
 * between initChatItems, addChatItem, findIndexAndAdd, findIndexAndRemove and a full rebuild by
 * comparing mtime values of the batch, the list ends and mChat.mOldMTime. bornChatItem picks the
 * row class by type and by whether send_uid is the user's own uid, and the update methods rewrite
 * avatars on existing rows and in the database.
 */
package com.caltatec.chat.factory;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;

import com.conts.StringPools;
import com.db.DbChatList;
import com.entity.ChatEntity;
import com.entity.ParamMyInfo;
import com.selnerel.BitmapUtil;
import com.caltatec.chat.Chat;
import com.caltatec.chat.adapter.AbstractChatItem;
import com.caltatec.chat.adapter.GiftItemIn;
import com.caltatec.chat.adapter.GiftItemTo;
import com.caltatec.chat.adapter.ImageItemIn;
import com.caltatec.chat.adapter.ImageItemTo;
import com.caltatec.chat.adapter.LbsItemIn;
import com.caltatec.chat.adapter.LbsItemTo;
import com.caltatec.chat.adapter.SystemNotifyItem;
import com.caltatec.chat.adapter.TextItemIn;
import com.caltatec.chat.adapter.TextItemTo;
import com.caltatec.chat.adapter.TimeItem;
import com.caltatec.chat.adapter.VoiceItemIn;
import com.caltatec.chat.adapter.VoiceItemTo;
import com.solnevel.framework.util.Trace;
import com.util.TimeHelper;
import com.util.UtilParser;
import com.util.UtilTime;

import java.util.ArrayList;
import java.util.List;

public class ItemChatFactory {

	public static final String TAG = "ItemChatFactory";

	/**
	 * Compared against the absolute difference of two parsed time strings in compartTwoTime; a
	 * larger gap starts a new time row. It is static and mutable, so a change affects every
	 * factory.
	 */
	public static int mTimeInterval = 60000000;

	/**
	 * Host screen; supplies the row list, adapter, list view, input box and chat details that the
	 * methods read or change.
	 */
	private Chat mChat;

	/**
	 * Captured from chat.myInfo at construction and used for the own-message uid checks; it keeps
	 * pointing at that object even if chat.myInfo is later replaced.
	 */
	public ParamMyInfo mInfo;

	public ItemChatFactory(Chat chat) {
		mChat = chat;
		mInfo = chat.myInfo;

	}

	/** 发送图片 */
	public void bornImgItem() {
		mChat.showNoneImage(false, "", 0);
		// Common send sequence: type 1 (CHAT_TYPE_IMG), is_read -1, ids copied from mChat.mDetail,
		// ctime set to the current time, and the row added before posting so it shows at once.
		ChatEntity chat = new ChatEntity();
		chat.type = 1;
		chat.is_read = -1;
		chat.send_uid = mInfo.uid;
		chat.chat_uid = mChat.mDetail.chat_uid;
		chat.event_id = mChat.mDetail.event_id;
		chat.publish_uid = mChat.mDetail.publish_uid;
		chat.event_type = mChat.mDetail.event_type;
		chat.ctime = String.valueOf(TimeHelper.getCurrentTime());
		// Image names come from ctime, e.g. ctime "123" gives "123big_url" and "123small_url"; the
		// small copy is made from the big name, so the big save comes first.
		BitmapUtil.saveBig2Album(chat.ctime + "big_url");
		chat.big_url = chat.ctime + "big_url";
		BitmapUtil.saveSmall2Album(mChat, chat.ctime + "big_url",
				chat.ctime + "small_url");
		chat.small_url = chat.ctime + "small_url";
		addChatItem(chat, mChat.mItems);
		mChat.mChatAdapter.notifyDataSetChanged();
		// The listener is attached after the row is added but before postRequest, so it is in
		// place when the request reaches the queue.
		chat.onSendCompleteListener = mChat.onSendCompleteListener;
		MsgQueue.postRequest(chat);
		// Scrolls right away, unlike the other send methods, which defer setSelection by 100 ms.
		mChat.scrollToBottom(mChat.mChatAdapter.getCount());
	}

	/** 当来新消息的时候 */
	public List<IChatItem> addChatItem(ChatEntity entity,
			ArrayList<IChatItem> list) {
		// A null item (unknown type) is not added, but the time-row checks below still run on the
		// existing list.
		IChatItem item = bornChatItem(entity);
		if (item != null) {
			list.add(item);
		}
		// First row in the list: a time row always goes above it, from mtime or, when that is
		// empty, ctime.
		if (list.size() == 1) {
			if (!TextUtils.isEmpty(list.get(0).getChatEntity().mtime)) {
				list.add(0, bornTimeItem(list.get(0).getChatEntity().mtime));
			} else {
				list.add(0, bornTimeItem(list.get(0).getChatEntity().ctime));
			}
		} else if (list.size() > 1) {
			// Otherwise the newest row is compared with the one before it; on a large enough gap a
			// time row is inserted just before the newest row, and none is added when both its
			// mtime and ctime are empty.
			if (compartTwoTime(list.get(list.size() - 1),
					list.get(list.size() - 2))) {
				if (!TextUtils.isEmpty(list.get(list.size() - 1)
						.getChatEntity().mtime)) {
					list.add(list.size() - 1,
							bornTimeItem(list.get(list.size() - 1)
									.getChatEntity().mtime));
				} else if (!TextUtils.isEmpty(list.get(list.size() - 1)
						.getChatEntity().ctime)) {
					list.add(list.size() - 1,
							bornTimeItem(list.get(list.size() - 1)
									.getChatEntity().ctime));
				}
			}
		}
		return list;
	}

	/** 第一次获得聊天室items对象 */
	public List<IChatItem> initChatItems(List<ChatEntity> mObjs,
			ArrayList<IChatItem> list, Context context) {
		// Each entity is inserted at index 0, so the order is reversed: mObjs [a, b, c] become
		// rows [c, b, a].
		for (int i = 0; i < mObjs.size(); i++) {
			ChatEntity chatEntity = mObjs.get(i);
			IChatItem item = bornChatItem(chatEntity);
			if (item != null) {
				list.add(0, item);
			}
		}
		// The snapshot keeps message positions fixed while time rows are inserted into list, which
		// shifts its indices.
		ArrayList<IChatItem> mTempList = new ArrayList<IChatItem>();
		mTempList.addAll(list);
		// Each later message is compared with the message just above it in the snapshot, never
		// with a time row.
		for (int i = 0; i < mTempList.size(); i++) {
			if (i == 0) {
				// The topmost message always gets a time row, from ctime when mtime is empty.
				if (TextUtils.isEmpty(mTempList.get(i).getChatEntity().mtime))
					list.add(i,
							bornTimeItem(mTempList.get(i).getChatEntity().ctime));
				else
					list.add(i,
							bornTimeItem(mTempList.get(i).getChatEntity().mtime));
			} else if (compartTwoTime(mTempList.get(i), mTempList.get(i - 1))) {
				// The time row goes directly above this message, from mtime or, when that is
				// empty, ctime.
				list.add(
						list.indexOf(mTempList.get(i)),
						bornTimeItem(TextUtils.isEmpty(mTempList.get(i).getChatEntity().mtime)
								? mTempList.get(i).getChatEntity().ctime
								: mTempList.get(i).getChatEntity().mtime));

			}
		}
		return list;
	}

	/** 删除某条消息 */
	public void removeChatItem(IChatItem item, ArrayList<IChatItem> list) {
		// After the message goes, time rows left without a message are dropped: one at the very
		// end, or one directly followed by another time row.
		list.remove(item);
		for (int i = 0; i < list.size(); i++) {
			if (i == list.size() - 1) {
				if (list.get(i) instanceof TimeItem) {
					list.remove(i);
				}
			} else {
				if (list.get(i) instanceof TimeItem) {
					if (i < list.size() - 1) {
						if (list.get(i + 1) instanceof TimeItem) {
							list.remove(i);
						}
					}

				}
			}
		}
	}

	// 得到要插入的位置
	public int findIndex(ArrayList<IChatItem> list, String mtime) {
		// Returns the first row whose entity mtime equals mtime; rows without an entity are
		// skipped, and 0 is returned both for a match at 0 and for no match.
		int index = 0;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getChatEntity() != null) {
				if (TextUtils.equals(mtime, list.get(i).getChatEntity().mtime)) {
					index = i;
					break;
				}
			}
		}
		return index;
	}

	/** 对比这前后时间差是否大于mTimeInterval */
	public boolean compartTwoTime(IChatItem mNext, IChatItem mUp) {
		// True when both mtime values are set and differ by more than mTimeInterval, or when
		// mNext's ctime and mUp's mtime are set and differ by more; e.g. mtimes "100" and
		// "60000101" differ by 60000001 and give true. An empty mUp.mtime gives false, and
		// non-numeric values make Long.valueOf throw NumberFormatException.
		return (!TextUtils.isEmpty(mNext.getChatEntity().mtime)
				&& !TextUtils.isEmpty(mUp.getChatEntity().mtime) && Math.abs(Long
				.valueOf(mNext.getChatEntity().mtime)
				- Long.valueOf(mUp.getChatEntity().mtime)) > mTimeInterval)
				|| (!TextUtils.isEmpty(mNext.getChatEntity().ctime)
						&& !TextUtils.isEmpty(mUp.getChatEntity().mtime) && Math
						.abs(Long.valueOf(mNext.getChatEntity().ctime)
								- Long.valueOf(mUp.getChatEntity().mtime)) > mTimeInterval);
	}

	/** 封装 时间条目 */
	public TimeItem bornTimeItem(String mtime) {
		// The string is parsed as a long before formatting, so an empty or non-numeric value
		// throws NumberFormatException.
		return new TimeItem(new SpannableStringBuilder(
				UtilTime.getTimeRule3(Long.valueOf(mtime))));
	}

	/** 封装 地理位置的照片url */
	public static String bornLbsImgUrl(String lng, String lat) {
		// Builds a static map image request, 200 by 200 at zoom 16, with both center and marker at
		// "lng,lat".
		String mLbsUrl = "http://api.map.baidu.com/staticimage?" + "center="
				+ lng + "," + lat + "&width=200&height=200&zoom=16&markers="
				+ lng + "," + lat;

		return mLbsUrl;
	}

	/** 封装 地理位置的消息体 */
	public void bornLbsItem(String lat, String lng) {
		mChat.showNoneImage(false, "", 0);
		ChatEntity chat = new ChatEntity();
		chat.type = 2;
		chat.is_read = -1;
		chat.send_uid = mInfo.uid;
		chat.chat_uid = mChat.mDetail.chat_uid;
		chat.event_id = mChat.mDetail.event_id;
		chat.publish_uid = mChat.mDetail.publish_uid;
		chat.event_type = mChat.mDetail.event_type;
		chat.ctime = String.valueOf(TimeHelper.getCurrentTime());
		// content holds "lat,lng" while the map URL gets lng first, so the two strings hold the
		// coordinates in opposite order.
		chat.content = new SpannableStringBuilder(lat + "," + lng);
		Trace.i(Chat.TAG, "Location:" + chat.content);
		chat.mLbsUrl = bornLbsImgUrl("" + lng, "" + lat);
		chat.onSendCompleteListener = mChat.onSendCompleteListener;
		addChatItem(chat, mChat.mItems);
		mChat.mChatAdapter.notifyDataSetChanged();
		MsgQueue.postRequest(chat);
		// setSelection is posted to the list view and runs 100 ms later instead of directly after
		// notifyDataSetChanged.
		mChat.mChatList.postDelayed(new Runnable() {
			@Override
			public void run() {
				mChat.mChatList.setSelection(mChat.mChatAdapter.getCount());
			}
		}, 100);
	}

	/**
	 * Sends a type 3 (CHAT_TYPE_AUD) message; the local path and the length, stored as a string,
	 * travel in the entity.
	 */
	public void bornVoiceItem(String mVoicePath, int mLength) {
		mChat.showNoneImage(false, "", 0);
		ChatEntity chat = new ChatEntity();
		chat.type = 3;
		chat.is_read = -1;
		chat.send_uid = mInfo.uid;
		chat.chat_uid = mChat.mDetail.chat_uid;
		chat.event_id = mChat.mDetail.event_id;
		chat.publish_uid = mChat.mDetail.publish_uid;
		chat.event_type = mChat.mDetail.event_type;
		chat.ctime = String.valueOf(TimeHelper.getCurrentTime());
		chat.voice_url = mVoicePath;
		chat.voice_length = String.valueOf(mLength);
		addChatItem(chat, mChat.mItems);
		mChat.mChatAdapter.notifyDataSetChanged();
		chat.onSendCompleteListener = mChat.onSendCompleteListener;
		MsgQueue.postRequest(chat);
		mChat.mChatList.postDelayed(new Runnable() {
			@Override
			public void run() {
				mChat.mChatList.setSelection(mChat.mChatAdapter.getCount());
			}
		}, 100);
	}

	public void bornTxtItem() {
		mChat.showNoneImage(false, "", 0);
		ChatEntity chat = new ChatEntity();
		chat.is_read = -1;
		chat.type = 0;
		chat.send_uid = mInfo.uid;
		chat.chat_uid = mChat.mDetail.chat_uid;
		chat.event_id = mChat.mDetail.event_id;
		chat.publish_uid = mChat.mDetail.publish_uid;
		chat.event_type = mChat.mDetail.event_type;
		chat.ctime = String.valueOf(TimeHelper.getCurrentTime());
		// The input text passes through UtilParser.bornString and then UtilParser.bornSpan before
		// it becomes the content.
		chat.content = UtilParser.bornSpan(UtilParser.bornString(
				mChat.mTalkTxt.getText(), mChat), mChat);
		addChatItem(chat, mChat.mItems);
		mChat.mChatAdapter.notifyDataSetChanged();
		chat.onSendCompleteListener = mChat.onSendCompleteListener;
		MsgQueue.postRequest(chat);
		mChat.mChatList.postDelayed(new Runnable() {
			@Override
			public void run() {
				mChat.mChatList.setSelection(mChat.mChatAdapter.getCount());
			}
		}, 100);
		// The input box is cleared only after the message has been queued, since the content was
		// read from it above.
		mChat.mTalkTxt.setText("");
	}

	/** 礼物消息 */
	public void bornGiftItem() {
		mChat.showNoneImage(false, "", 0);
		ChatEntity chat = new ChatEntity();
		chat.is_read = -1;
		chat.type = 4;
		chat.send_uid = mInfo.uid;
		chat.chat_uid = mChat.mDetail.chat_uid;
		chat.event_id = mChat.mDetail.event_id;
		chat.event_type = mChat.mDetail.event_type;
		chat.publish_uid = mChat.mDetail.publish_uid;
		// The gift sent is whatever mChat.gift_id holds at call time.
		chat.gift_id = mChat.gift_id;
		chat.ctime = String.valueOf(TimeHelper.getCurrentTime());
		addChatItem(chat, mChat.mItems);
		mChat.mChatAdapter.notifyDataSetChanged();
		chat.onSendCompleteListener = mChat.onSendCompleteListener;
		MsgQueue.postRequest(chat);
		mChat.mChatList.postDelayed(new Runnable() {
			@Override
			public void run() {
				mChat.mChatList.setSelection(mChat.mChatAdapter.getCount());
			}
		}, 100);
		// Also clears the input box, though the gift entity takes no text from it.
		mChat.mTalkTxt.setText("");
	}

	/**
	 * Maps entity.type 0 to 4 to a row class; own messages (send_uid equals mInfo.uid) get a To
	 * row, others an In row, and any other type returns null, which callers skip.
	 */
	private IChatItem bornChatItem(ChatEntity entity) {
		AbstractChatItem item = null;
		switch (entity.type) {
		case 0:
			// For own messages the avatar is rewritten on the entity: face_url when
			// mDetail.is_jump_home_me is 1, face_url_shadow otherwise; every case repeats this
			// rule.
			if (TextUtils.equals(mInfo.uid, entity.send_uid)) {
				if (mChat.mDetail.is_jump_home_me == 1) {
					entity.face_url = mInfo.face_url;
				} else {
					entity.face_url = mInfo.face_url_shadow;
				}
				item = new TextItemTo(mChat, entity);
			} else {
				// Text from sender 10000 becomes a system notice row and hides mChatTipsView as a
				// side effect.
				if (TextUtils.equals(entity.send_uid, String.valueOf(10000))) {
					mChat.mChatTipsView.setVisibility(View.GONE);
					item = new SystemNotifyItem(mChat, entity);
				} else
					item = new TextItemIn(mChat, entity);
			}
			break;
		case 1:
			Trace.i("1212121212" + "========" + entity.small_url + "======"
					+ "2121212" + "=====" + entity.big_url);
			if (TextUtils.equals(mInfo.uid, entity.send_uid)) {
				if (mChat.mDetail.is_jump_home_me == 1) {
					entity.face_url = mInfo.face_url;
				} else {
					entity.face_url = mInfo.face_url_shadow;
				}
				item = new ImageItemTo(mChat, entity);
			} else {
				item = new ImageItemIn(mChat, entity);
			}
			break;
		case 2:
			if (TextUtils.equals(mInfo.uid, entity.send_uid)) {
				if (mChat.mDetail.is_jump_home_me == 1) {
					entity.face_url = mInfo.face_url;
				} else {
					entity.face_url = mInfo.face_url_shadow;
				}
				item = new LbsItemTo(mChat, entity);
			} else {
				item = new LbsItemIn(mChat, entity);
			}
			break;
		case 3:
			if (TextUtils.equals(mInfo.uid, entity.send_uid)) {
				if (mChat.mDetail.is_jump_home_me == 1) {
					entity.face_url = mInfo.face_url;
				} else {
					entity.face_url = mInfo.face_url_shadow;
				}
				item = new VoiceItemTo(mChat, entity);
			} else {
				item = new VoiceItemIn(mChat, entity);
			}
			break;

		case 4:
			if (TextUtils.equals(mInfo.uid, entity.send_uid)) {
				if (mChat.mDetail.is_jump_home_me == 1) {
					entity.face_url = mInfo.face_url;
				} else {
					entity.face_url = mInfo.face_url_shadow;
				}
				item = new GiftItemTo(mChat, entity);
			} else {
				item = new GiftItemIn(mChat, entity);
			}
			break;
		}

		return item;
	}

	/** 颠倒list */
	public ArrayList<ChatEntity> descList(ArrayList<ChatEntity> mList) {
		// Builds a new list in reverse order and leaves mList unchanged; e.g. [a, b, c] becomes
		// [c, b, a].
		ArrayList<ChatEntity> list = new ArrayList<ChatEntity>();
		for (int i = 0; i < mList.size(); i++) {
			list.add(0, mList.get(i));
		}
		return list;
	}

	/** 是否要更新列表 如果是第一次进来的话 */
	public List<IChatItem> reviseChatItems(List<ChatEntity> mObjs,
			ArrayList<IChatItem> list, Context context) {
		// mItems starts as list itself, so branches that change list in place also change the
		// result; if no branch below matches, list comes back unchanged.
		List<IChatItem> mItems = list;
		if (list.size() == 0) {
			mItems = initChatItems(mObjs, list, context);
		} else {
			// Here mObjs must be non-empty and the last row needs an entity with a numeric mtime,
			// or these lookups throw. When the batch's last entity is newer than the last row, the
			// batch is added from the end of mObjs back to index 0, the order initChatItems would
			// show.
			if ((Long.valueOf(mObjs.get(mObjs.size() - 1).mtime)) > Long
					.valueOf(list.get(list.size() - 1).getChatEntity().mtime)) {
				for (int i = mObjs.size() - 1; i >= 0; i--) {
					addChatItem(mObjs.get(i), list);
				}
			} else {
				// markTopTime runs before mOldMTime is read, so the checks below see the value it
				// leaves.
				mChat.markTopTime();
				// A batch whose first mtime is older than mOldMTime is built on its own with time
				// rows and placed above all existing rows.
				if (!TextUtils.isEmpty(mChat.mOldMTime)
						&& Long.valueOf(mObjs.get(0).mtime) < Long
								.valueOf(mChat.mOldMTime)) {

					ArrayList<IChatItem> mTempItems = new ArrayList<IChatItem>();

					mItems.addAll(0, initChatItems(mObjs, mTempItems, context));
				} else {

					if ((Long.valueOf(mObjs.get(0).mtime) < Long.valueOf(list
							.get(list.size() - 1).getChatEntity().mtime) && Long
							.valueOf(mObjs.get(mObjs.size() - 1).mtime) > Long
							.valueOf(list.get(0).getChatEntity().mtime))) {

					}
					// First mtime before the last row's and last mtime before mOldMTime:
					// findIndexAndRemove replaces the head of the list.
					if (!TextUtils.isEmpty(mChat.mOldMTime)
							&& (Long.valueOf(mObjs.get(0).mtime) < Long
									.valueOf(list.get(list.size() - 1)
											.getChatEntity().mtime) && Long
									.valueOf(mObjs.get(mObjs.size() - 1).mtime) < Long
									.valueOf(mChat.mOldMTime))) {
						mItems = findIndexAndRemove(mObjs, list, context);
					} else if (!TextUtils.isEmpty(mChat.mOldMTime)
							&& (Long.valueOf(mObjs.get(0).mtime) > Long
									.valueOf(list.get(list.size() - 1)
											.getChatEntity().mtime) && Long
									.valueOf(mObjs.get(mObjs.size() - 1).mtime) > Long
									.valueOf(mChat.mOldMTime))) {
						// First mtime after the last row's and last mtime after mOldMTime: the
						// batch entries before the matching one are appended.
						mItems = findIndexAndAdd(mObjs, list, context);

					} else if (!TextUtils.isEmpty(mChat.mOldMTime)
							&& (Long.valueOf(mObjs.get(0).mtime) >= Long
									.valueOf(list.get(list.size() - 1)
											.getChatEntity().mtime) && Long
									.valueOf(mObjs.get(mObjs.size() - 1).mtime) <= Long
									.valueOf(mChat.mOldMTime))) {
						// First mtime at or after the last row's and last mtime at or before
						// mOldMTime: the list is rebuilt from this batch alone.
						list.clear();
						mItems = initChatItems(mObjs, list, context);
					}
				}
			}

		}
		return mItems;
	}

	/** 把list全部替换成这些数据 */
	public ArrayList<IChatItem> replaceAll(List<ChatEntity> mObjs,
			ArrayList<IChatItem> list, Context mCon) {
		// Rebuilds list from mObjs in reverse order like initChatItems, but adds no time rows.
		list.clear();
		for (int i = 0; i < mObjs.size(); i++) {
			ChatEntity chatEntity = mObjs.get(i);
			IChatItem item = bornChatItem(chatEntity);
			if (item != null) {
				list.add(0, item);
			}
		}
		return list;
	}

	/** 如果部分数据在画面里 那么我就通过时间在里面插值 */
	public ArrayList<IChatItem> findIndexAndAdd(List<ChatEntity> mObjs,
			ArrayList<IChatItem> list, Context mCon) {
		// mDownIndex is the first index in mObjs whose mtime equals the last row's mtime; e.g.
		// batch mtimes [30, 20, 10] with last row mtime 20 give 1, so only 30 is appended.
		int mDownIndex = 0;
		for (int i = 0; i < mObjs.size(); i++) {
			String mtime = mObjs.get(i).mtime;
			if (list.get(list.size() - 1).getChatEntity() != null) {
				if (TextUtils.equals(
						mtime,
						list.get(list.size() - 1).getChatEntity().mtime)) {
					mDownIndex = i;
					break;
				}
			}
		}
		List<ChatEntity> mObjs1 = new ArrayList<ChatEntity>();
		// With no match, or a match at index 0, mDownIndex stays 0 and nothing is added.
		for (int i = 0; i < mDownIndex; i++) {
			mObjs1.add(mObjs.get(i));
		}

		// Appended from the highest index down so addChatItem sees them in the order the list
		// shows.
		for (int i = mObjs1.size() - 1; i >= 0; i--) {
			addChatItem(mObjs1.get(i), list);
		}
		return list;
	}

	/** 更新老数据 */
	public List<IChatItem> findIndexAndRemove(List<ChatEntity> mObjs,
			ArrayList<IChatItem> list, Context mCon) {
		// mTopIndex is the first row whose mtime equals the batch's first mtime; e.g. rows [time,
		// a 5, b 8, c 9] with first batch mtime 8 give 2.
		int mTopIndex = 0;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getChatEntity() != null) {
				String mtime = list.get(i).getChatEntity().mtime;
				if (TextUtils.equals(mtime, mObjs.get(0).mtime)) {
					mTopIndex = i;
					break;
				}
			}
		}
		// Removes rows 0 through mTopIndex, three rows in the example, leaving [c]; with no match
		// only the first row goes.
		for (int i = 0; i <= mTopIndex; i++) {
			list.remove(0);
		}
		ArrayList<IChatItem> mTempItems = new ArrayList<IChatItem>();

		// The batch is built on its own list with time rows and put in front of the remaining
		// rows.
		list.addAll(0, initChatItems(mObjs, mTempItems, mCon));

		return list;
	}

	/**
	 * Copies avatar and nickname from mChat.myInfo into each own message and sets the entity back;
	 * the database call runs once per matching row with the same arguments.
	 */
	public void updateHeadAndNickName() {
		for (int i = 0; i < mChat.mItems.size(); i++) {
			ChatEntity e = mChat.mItems.get(i).getChatEntity();
			if (e != null) {
				if (TextUtils.equals(mInfo.uid, e.send_uid)) {
					e.face_url = mChat.myInfo.face_url;
					e.nickname = mChat.myInfo.nickname;
					mChat.mItems.get(i).setChatEntity(e);
					StringPools.mDBManager.updateOneChat(
							DbChatList.bornTableName(mChat.mDetail),
							mChat.myInfo);
				}
			}
		}
	}

	/**
	 * Sets the given avatar and is_jump_home on each message not sent by the user, and for each
	 * one calls updateOneChat with mDetail.chat_uid and face.
	 */
	public void updateTaHeadAndNickName(String face, int is_jump_home) {
		for (int i = 0; i < mChat.mItems.size(); i++) {
			ChatEntity e = mChat.mItems.get(i).getChatEntity();
			if (e != null) {
				if (!TextUtils.equals(mInfo.uid, e.send_uid)) {
					e.face_url = face;
					e.is_jump_home = is_jump_home;
					mChat.mItems.get(i).setChatEntity(e);
					StringPools.mDBManager.updateOneChat(
							DbChatList.bornTableName(mChat.mDetail),
							mChat.mDetail.chat_uid, face);
				}
			}
		}
	}

	/**
	 * Same as updateTaHeadAndNickName but for the user's own messages, passing mDetail.publish_uid
	 * to the database update.
	 */
	public void updateMyHeadAndNickName(String face, int is_jump_home) {
		for (int i = 0; i < mChat.mItems.size(); i++) {
			ChatEntity e = mChat.mItems.get(i).getChatEntity();
			if (e != null) {
				if (TextUtils.equals(mInfo.uid, e.send_uid)) {
					e.face_url = face;
					e.is_jump_home = is_jump_home;
					mChat.mItems.get(i).setChatEntity(e);
					StringPools.mDBManager.updateOneChat(
							DbChatList.bornTableName(mChat.mDetail),
							mChat.mDetail.publish_uid, face);
				}
			}
		}
	}

}
