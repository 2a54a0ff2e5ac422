/*
 * Base for voice message rows. playAudio stores the voice URL as the tag of the audio view and
 * that view as the tag of the bubble, so the click handler can recover both from the clicked view.
 * A tap either resets the current VoiceChat when its status is 3 or 5, or starts a new one for the
 * URL. On received rows that tap also hides the unread mark.
 */
package com.caltatec.chat.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.conts.IntPools;
import com.entity.ChatEntity;
import com.caltatec.R;
import com.caltatec.chat.Chat;
import com.caltatec.chat.factory.VoiceChat;
import com.solnevel.framework.util.Trace;
import com.util.ClickHelper;

/**
 * 语音消息
 *
 */
public abstract class VoiceItem extends AbstractChatItem
{
	public VoiceItem(ChatEntity entity)
	{
		super(entity);
	}

	private VoiceChat mVoiceTool;
	protected void controlAudio(View v){
	}
	/***
	 * 点击语音布局时播放或停止语音
	 */
	public void playAudio(View chatLayout , View chatAudio, final Context context){
		Trace.i(Chat.TAG , "mEntity.mp3_url: "+mEntity.voice_url);

		// This chain of tags, from bubble to audio view to URL, lets the listener find what to
		// play from the clicked view alone.
		chatAudio.setTag(mEntity.voice_url);
		chatLayout.setTag(chatAudio);
		chatLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Taps that come too soon after the last one are dropped by ClickHelper.
				if (!ClickHelper.isLongFastDoubleClick()) {
					v.startAnimation(IntPools.getAlphaAnim());
					// The cast requires the audio view passed to playAudio to be an ImageView.
					ImageView bar = (ImageView) v.getTag();
					if (mVoiceTool != null && (mVoiceTool.getVoiceStatus() == 3 || mVoiceTool.getVoiceStatus() == 5)) {
						mVoiceTool.resetStatus();
					} else {
						// A new player is made for each fresh start and is handed the bar before
						// playback begins.
						mVoiceTool = new VoiceChat(context, bar.getTag().toString());
						mVoiceTool.mBar = bar;
						mVoiceTool.playAudio();
						// 收到的语音播放后隐藏未读标记
						if (VoiceItem.this instanceof VoiceItemIn)
							((View) v.getParent()).findViewById(R.id.mChatMsgStatus).setVisibility(View.GONE);
					}
				}
			}
		});
	}

	public void markListenStatus(Context mCon) {
	}
}
