/*
 * Renders a sent text message row. It recycles the row through its ViewHolder tag, sets the
 * content and attaches long-click handling and the avatar. It shows the send status from is_read
 * through the spinner and the status icon. Unlike the received row it adds no click handler, no
 * underline and no span pass.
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
 * 文本消息(发送方)
 *
 */
public class TextItemTo extends TextItem {
  private Chat mChat;

  public TextItemTo(Chat mChat, ChatEntity entity) {
    super(entity);
    this.mChat = mChat;
  }

  private ViewHolder holder;

  @Override
  public View getView(Context mCon, LayoutInflater inflater, View convertView) {
    if (null == convertView) {
      holder = new ViewHolder();
      convertView = LayoutInflater.from(mCon).inflate(R.layout.chat_to_text_item, null);
      holder.recieveContent = (TextView) convertView.findViewById(R.id.mChatMsgTxt);
      holder.avatar = (AsyncImageView) convertView.findViewById(R.id.mAvatar);
      holder.mChatMsgStatus = (ImageView) convertView
              .findViewById(R.id.mChatMsgStatus);
      holder.mChatLoading = (ProgressBar) convertView.findViewById(R.id.mChatLoading);
      convertView.setTag(holder);
    } else
      holder = (ViewHolder) convertView.getTag();
    initLongClickView(holder.recieveContent);

    // Content is set on every bind, since a recycled view may still show another message's text.
    holder.recieveContent.setText(mEntity.content);

    initAvatar(mChat, holder.avatar);
    changeMsgStatus(holder.mChatLoading, holder.mChatMsgStatus, mEntity.is_read, mCon);
    return convertView;
  }

  @Override
  public int getType() {
    // Fixed row type code, different from the code returned by each of the other item classes
    // here.
    return 2;
  }

  static class ViewHolder {
    TextView recieveContent;
    AsyncImageView avatar;
    public ImageView mChatMsgStatus;
    public ProgressBar mChatLoading;
  }

}
