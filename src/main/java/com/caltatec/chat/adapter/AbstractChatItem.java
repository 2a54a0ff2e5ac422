/*
 * Base class for chat message rows. It holds the ChatEntity a row shows and wires the row's shared
 * behaviour, which subclasses call from their own view building: avatar image and tap, long-press
 * delete/copy menu, link tap, and the send-status indicator. initAvatar must run before an avatar
 * tap is handled, because onClick reads the Chat that initAvatar stores. The long-press menu casts
 * the dialog's Context to Chat, so rows must be shown inside a Chat screen.
 */
package com.caltatec.chat.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.conts.IntPools;
import com.entity.ChatEntity;
import com.selnerel.view.AsyncImageView;
import com.caltatec.R;
import com.caltatec.ScreenManager;
import com.caltatec.chat.Chat;
import com.caltatec.chat.factory.IChatItem;
import com.net.callback.JsonCallback;
import com.net.request.Request;
import com.task.ParamInit;
import com.solnevel.framework.util.Trace;
import com.util.ClickHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract  class AbstractChatItem implements IChatItem,View.OnClickListener{

	protected ChatEntity mEntity;
	public boolean isChecked;
	protected ImageView.ScaleType mScaleType=ImageView.ScaleType.FIT_XY;

	public AbstractChatItem(){

	}
	
	public AbstractChatItem(ChatEntity entity) {

		mEntity=entity;
	}
	
	@Override
	public void setChatEntity(ChatEntity chatEntity) {
		
		mEntity=chatEntity;		
	}

	@Override
	public ChatEntity getChatEntity() {

		return mEntity;
	}

	/**
	 * The avatar URL depends on the sender. Another user's message uses the partner's face_url.
	 * The user's own message uses the profile face_url when isShowMyFace is set, and
	 * mDetail.face_url_me otherwise. This method also stores mChat for onClick.
	 */
	protected void initAvatar(Chat mChat,AsyncImageView avatar){
		if (!ParamInit.isSelf(mChat, mEntity.send_uid)) {

			avatar.setUrl(mChat.mDetail.face_url);
		}else {
			if (mChat.isShowMyFace) {

				avatar.setUrl(ParamInit.mParamInfo.face_url);
			}else {

				avatar.setUrl(mChat.mDetail.face_url_me);
			}
		}
		avatar.setOnClickListener(this);
		this.mChat=mChat;
	}

	@Override
	public void onClick(View v) {
		
		// Only the avatar id is handled. A partner's home page opens only when is_jump_home_ta is
		// 1, and a toast is shown otherwise. The user's own page opens only when is_jump_home_me
		// is 1, and nothing happens otherwise.
		switch (v.getId()) {
		case R.id.mAvatar:
			v.startAnimation(IntPools.getAlphaAnim());
			if (!ParamInit.isSelf(mChat, mEntity.send_uid)) {
				if (mChat.mDetail.is_jump_home_ta==1) {

					ScreenManager.showWeb((Activity)v.getContext(),"http://api.app.example/home/index?uid="+mEntity.send_uid,null,false);
				}else {
					Trace.showShortToast(R.string.agreeCanSeeHomePageStr);
				}
			}else {
				if (mChat.mDetail.is_jump_home_me==1) {

					ScreenManager.showWeb((Activity)v.getContext(),"http://api.app.example/home/index?uid="+mEntity.send_uid,null,false);
				}
			}
			break;
		}
	}
	
	/**
	 * One listener instance is shared by all views passed to initLongClickView. Returning true
	 * marks the long press as consumed.
	 */
	View.OnLongClickListener mLongClick=new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			showEditDialog(v.getContext());
			return true;
		}
	};
	
	public void initLongClickView(View view){

		view.setOnLongClickListener(mLongClick);	
	}
	
	public void initClickView(View view){
		
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Rapid repeat taps are dropped, and nothing is sent when link_url is null or
				// empty. Otherwise a GET request is issued to that URL using the tapped view's
				// Context.
				if (!ClickHelper.isFastDoubleClick())
				{
					if (!TextUtils.isEmpty(mEntity.link_url))
					{
						Request req = new Request(mEntity.link_url);
						req.setHttpType("GET");
						req.setCallback(new JsonCallback<JSONObject>() {

							@Override
							public void callback(JSONObject mEntity) {
								
							}
							
							@Override
							public void onHasAnyException(Throwable e) {
								super.onHasAnyException(e);
							}
						});
						req.execute(v.getContext());
					}
				}
			}
		});
	}
	
	/**
	 * Stays null until initAvatar assigns it.
	 */
	private Chat mChat;
	private String[] mMenu;
	/**
	 * The menu always has the delete entry and adds copy only for entities of type 0, so it holds
	 * one or two items.
	 */
	public void showEditDialog(final Context mCon){
		
		AlertDialog.Builder  builder=new AlertDialog.Builder(mCon);
		ArrayList<String> mMenus=new ArrayList<String>();
		mMenus.clear();
		mMenus.add(mCon.getString(R.string.mDel));
		if (mEntity.type==0) {
			mMenus.add(mCon.getString(R.string.mCopy));
		}
		mMenu=new String[mMenus.size()];
		for (int i=0;i<mMenus.size();i++) {
			mMenu[i]=mMenus.get(i);
		}
		builder.setSingleChoiceItems(mMenu, 0, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// The chosen entry is matched by its label text, not its index, so both actions
				// keep working whatever order the menu is built in.
				if (mCon.getString(R.string.mDel).equalsIgnoreCase(mMenu[which])) {
					((Chat)mCon).onDeleteTap(mEntity, AbstractChatItem.this);
				}else if (mCon.getString(R.string.mCopy).equalsIgnoreCase(mMenu[which])) {
					((Chat)mCon).onCopyTap(mEntity.content);
				}
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	
	/**
	 * 处理消息发送状态
	 * @param mChatImgProgress
	 * @param mStatusView
	 * @param status
	 */
	protected void changeMsgStatus(ProgressBar mChatImgProgress,ImageView mStatusView,int status,Context context){
		
		// Both indicators are hidden first, so a recycled row never keeps an old state. Then
		// status -1 shows the progress bar, 3 shows the failure icon, and any other value leaves
		// both hidden. Null views are skipped.
		if (mChatImgProgress!=null) mChatImgProgress.setVisibility(View.GONE);
		if (mStatusView!=null)	mStatusView.setVisibility(View.GONE);
		switch (status) {
		case -1://发送中
			if (mChatImgProgress!=null) mChatImgProgress.setVisibility(View.VISIBLE);
			break;		
		case 3://发送失败
			if (mStatusView!=null)	mStatusView.setVisibility(View.VISIBLE);
			break;
		}
	}
}
