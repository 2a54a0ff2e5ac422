/*
 * Renders a received voice message row. It recycles the row through its ViewHolder tag and binds
 * playback with VoiceItem.playAudio, using the audio frame as the tagged view. It shows the clip
 * length followed by a double quote and sets the avatar.
 */
package com.caltatec.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.entity.ChatEntity;
import com.selnerel.view.AsyncImageView;
import com.caltatec.R;
import com.caltatec.chat.Chat;

/**
 * 收语音
 *
 */
public class VoiceItemIn extends VoiceItem
{
    private Chat mChat;

    public VoiceItemIn(Chat mChat, ChatEntity entity)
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
            convertView = LayoutInflater.from(mCon).inflate(R.layout.chat_in_voice_item, null);
            holder.chatLayout = convertView.findViewById(R.id.mChatAudioLayout);
            holder.avatar = (AsyncImageView) convertView.findViewById(R.id.mAvatar);
            holder.audioLen = (TextView) convertView.findViewById(R.id.mChatAudioLen);
            holder.chatAudio = convertView.findViewById(R.id.mChatAudioFrame);
            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder) convertView.getTag();
        initLongClickView(holder.chatLayout);

        // Each bind replaces the bubble's tags and click listener, so a recycled bubble plays this
        // item's URL.
        playAudio(holder.chatLayout,holder.chatAudio,mCon);
        // For example, voice_length 7 shows 7".
        holder.audioLen.setText(mEntity.voice_length + "\"");
        initAvatar(mChat, holder.avatar);
        return convertView;
    }


    @Override
    public int getType()
    {
        // Fixed row type code, different from the code returned by each of the other item classes
        // here.
        return 1;
    }

    static class ViewHolder
    {
        public View chatLayout;
        AsyncImageView avatar;
        public TextView audioLen;
        public View chatAudio;
        public View status;
    }

}
