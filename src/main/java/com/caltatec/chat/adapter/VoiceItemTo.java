/*
 * Renders a sent voice message row. It recycles the row through its ViewHolder tag and binds
 * playback with VoiceItem.playAudio, using mChat2Btn as the tagged audio view. It adds long-click
 * handling, the clip length and the avatar. It then shows the send status from is_read through the
 * spinner and the status icon.
 */
package com.caltatec.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.entity.ChatEntity;
import com.selnerel.view.AsyncImageView;
import com.caltatec.R;
import com.caltatec.chat.Chat;

/**
 * 发送方语音
 *
 */
public class VoiceItemTo extends VoiceItem
{
    private Chat mChat;

    public VoiceItemTo(Chat mChat, ChatEntity entity)
    {
        super(entity);
        this.mChat = mChat;
    }

    private ViewHolder holder;

    @Override
    public View getView(Context mCon, LayoutInflater inflater, View convertView)
    {
        if (null == convertView)
        {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mCon).inflate(R.layout.chat_to_voice_item, null);
            holder.chatLayout = convertView.findViewById(R.id.mChatAudioLayout);
            holder.avatar = (AsyncImageView) convertView.findViewById(R.id.mAvatar);
            holder.audioLen = (TextView) convertView.findViewById(R.id.mChatAudioLen);
            holder.mChat2Btn = convertView.findViewById(R.id.mChat2Btn);
            holder.mChatMsgStatus = (ImageView) convertView
                    .findViewById(R.id.mChatMsgStatus);
            holder.mChatLoading = (ProgressBar) convertView.findViewById(R.id.mChatLoading);
            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder) convertView.getTag();

        // mChat2Btn becomes the view that VoiceItem's click handler casts to ImageView, so that
        // layout view must be an ImageView.
        playAudio(holder.chatLayout ,holder.mChat2Btn, mCon);
        initLongClickView(holder.chatLayout);

        // For example, voice_length 12 shows 12".
        holder.audioLen.setText(mEntity.voice_length + "\"");
        initAvatar(mChat, holder.avatar);
        changeMsgStatus(holder.mChatLoading, holder.mChatMsgStatus, mEntity.is_read, mCon);
        return convertView;
    }

    @Override
    public int getType()
    {
        // Fixed row type code, different from the code returned by each of the other item classes
        // here.
        return 0;
    }

    static class ViewHolder
    {
        public ImageView mChatMsgStatus;

        AsyncImageView avatar;
        public View chatLayout;
        public View mChat2Btn;
        public TextView audioLen;
        public ProgressBar mChatLoading;
    }
}
