/*
 * Adapter for the conversation list. It binds each ChatListEntity to a recycled row holding
 * avatar, name, preview, time, unread count, waiting-reply label, VIP and gift badges, and event
 * title. Besides the item list, it reads static state from FragmentChatList: mBack for the
 * waiting-reply text and isShowPin for the pinned-header state. setListData only swaps the list
 * reference and does not notify the view itself.
 */
package com.caltatec.chat.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caltatec.R;
import com.caltatec.chat.FragmentChatList;
import com.caltatec.chat.entity.ChatListEntity;
import com.solnevel.framework.util.LogDebugger;
import com.util.TimeHelper;
import com.obrora.list.PullToRefreshView;
import com.obrora.makeramen.RoundImageView;

import java.util.List;

/**
 * 聊天列表适配器
 *
 */
public class ChatListAdapter extends BaseAdapter implements PullToRefreshView.PinnedHeaderAdapter {

	private Activity mAct;
	private List<ChatListEntity> mNewItems;
	private LayoutInflater mInflater;
	public static final String TAG = "ChatListAdapter";
	
	/**
	 * The caller's list is kept by reference, so later changes to it show up on the next bind.
	 */
	public ChatListAdapter(Activity mAct, List<ChatListEntity> list){
		this.mAct = mAct;
		mNewItems = list;
		mInflater = LayoutInflater.from(mAct);
	}
	public void setListData(List<ChatListEntity> list){
		mNewItems = list;
	}
	@Override
	public int getCount() {
		// A null list counts as zero rows. getItem and getView index the list directly, so they
		// expect it non-null.
		return (mNewItems==null)?0:mNewItems.size();
	}

	
	@Override
	public Object getItem(int position) {

		return mNewItems.get(position);
	}

	
	@Override
	public long getItemId(int position) {
		
		// The id is the position itself, so it changes when rows move.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		// A new row inflates its views once and caches them in a ViewHolder tag; recycled rows
		// reuse that holder.
		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.chat_list_item, null);
			holder = new ViewHolder();
			holder.mAvatar = (RoundImageView) convertView.findViewById(R.id.mAvatar);
			holder.mChatListName=(TextView) convertView.findViewById(R.id.mChatListName);
			holder.mChatListStatus = (TextView) convertView.findViewById(R.id.mChatListStatus);
			holder.mChatListDes=(TextView) convertView.findViewById(R.id.mChatListDes);
			holder.mChatListTime=(TextView) convertView.findViewById(R.id.mChatListTime);
			holder.mMsgNumTip = (TextView) convertView.findViewById(R.id.mChatListMsgNumTip);
			holder.mChatListNote=(TextView) convertView.findViewById(R.id.mChatListNote);
			holder.mVipTipIcon=convertView.findViewById(R.id.mVipTipIcon);
			holder.mGiftTipIcon=convertView.findViewById(R.id.mGiftTipIcon);
			convertView.setTag(holder);
		} else {  
			holder = (ViewHolder) convertView.getTag();
		}
		// Each optional view is reset before the item's flag is checked, because a recycled row
		// keeps whatever the previous item set.
		holder.mChatListStatus.setVisibility(View.GONE);
		if (mNewItems.get(position).wait_reply==1) {

			holder.mChatListStatus.setVisibility(View.VISIBLE);
			// When FragmentChatList.mBack is present, its shared wait_reply_txt wins over the
			// item's own text.
			if (FragmentChatList.mBack!=null) {
				holder.mChatListStatus.setText(FragmentChatList.mBack.wait_reply_txt);
			}else {
				holder.mChatListStatus.setText(mNewItems.get(position).wait_reply_txt);
			} 
		}
		holder.mVipTipIcon.setVisibility(View.GONE);
		if (mNewItems.get(position).is_vip==1) {
			holder.mVipTipIcon.setVisibility(View.VISIBLE);
		}
		holder.mGiftTipIcon.setVisibility(View.GONE);
		if (mNewItems.get(position).index_show_gift==1) {
			holder.mGiftTipIcon.setVisibility(View.VISIBLE);
		}
		holder.mChatListName.setText(mNewItems.get(position).nickname);
		// Non-text messages show a fixed label: 1 image, 2 map, 3 audio, 4 gift. Any other type
		// shows the raw content.
		switch (mNewItems.get(position).type) {
		case 1:
			holder.mChatListDes.setText("[图片]");
			break;
		case 2:
			holder.mChatListDes.setText("[地图]");
			break;
		case 3:
			holder.mChatListDes.setText("[音频]");
			break;
		case 4:
			holder.mChatListDes.setText("[礼物]");
			break;
		default:
			holder.mChatListDes.setText(mNewItems.get(position).content);
			break;
		}
		// mtime is parsed as milliseconds and divided down to seconds before formatting, e.g.
		// "1500000000000" becomes 1500000000. A non-numeric string makes Long.valueOf throw.
		holder.mChatListTime.setText(TimeHelper.getTimeRule1(Long.valueOf(mNewItems.get(position).mtime)/1000));
		holder.mAvatar.setDefaultImageResource(R.drawable.no_avatar_2x);
		LogDebugger.infoToFile1("ChatList", mNewItems.get(position).face_url);
		holder.mAvatar.setUrl(mNewItems.get(position).face_url);
		holder.mAvatar.setTag(mNewItems.get(position));
		// INVISIBLE rather than GONE keeps the badge's space, so the layout does not shift when
		// there are no unread messages.
		holder.mMsgNumTip.setVisibility(View.INVISIBLE);
		if (mNewItems.get(position).unread>0) {
			holder.mMsgNumTip.setVisibility(View.VISIBLE);
			holder.mMsgNumTip.setText(String.valueOf(mNewItems.get(position).unread));
		}
		holder.mChatListNote.setText(mNewItems.get(position).event_title);
		return convertView;
	}
	
	

	static class ViewHolder {
		RoundImageView mAvatar;
		TextView mChatListName;
		TextView mChatListDes;
		TextView mChatListTime;
		TextView mMsgNumTip;
		TextView mChatListStatus;
		TextView mChatListNote;//活动申请
		View mVipTipIcon;//VIP标识
		View mGiftTipIcon;//礼物标识
	}
	/**
	 * 置顶效果
	 */
	@Override
	public int getPinnedHeaderState(int position) {
		
		// Position 0 always gets 0; every later position gets 2, but only while isShowPin is set.
		if (FragmentChatList.isShowPin&&position>=1) {
			return 2;
		}else {
			return 0;
		}
	}
	
}
