/*
 * Renders a received text message row. It recycles the row through its ViewHolder tag and sets the
 * content. It resets the text paint so that only messages with a link_url are underlined. Then it
 * runs TextItem's span pass and shows the avatar.
 */
package com.caltatec.chat.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.entity.ChatEntity;
import com.selnerel.view.AsyncImageView;
import com.caltatec.R;
import com.caltatec.chat.Chat;

/**
 * 接收方文本
 *
 */
public class TextItemIn extends TextItem {
  private Chat mChat;

  public TextItemIn(Chat mChat, ChatEntity entity) {
    super(entity);
    this.mChat = mChat;
  }

  private ViewHolder holder;

  @Override
  public View getView(Context mCon, LayoutInflater inflater, View convertView) {
    if (null == convertView) {
      holder = new ViewHolder();
      convertView = LayoutInflater.from(mCon).inflate(R.layout.chat_in_text_item, null);
      holder.recieveContent = (TextView) convertView.findViewById(R.id.mChatMsgTxt);
      holder.avatar = (AsyncImageView) convertView.findViewById(R.id.mAvatar);
      convertView.setTag(holder);
    } else
      holder = (ViewHolder) convertView.getTag();
    // Long click and click both attach to the text bubble; what each does comes from
    // AbstractChatItem.
    initLongClickView(holder.recieveContent);
    initClickView(holder.recieveContent);

    holder.recieveContent.setText(mEntity.content);
    // 带链接的消息加下划线
    holder.recieveContent.getPaint().reset();
    holder.recieveContent.setTextSize(16);
    // Anti-aliasing alone is the base, and the underline flag is added only when link_url is
    // non-empty.
    holder.recieveContent.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
    if (!TextUtils.isEmpty(mEntity.link_url)) {
      holder.recieveContent.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.UNDERLINE_TEXT_FLAG);
    }
    // The span pass runs after setText so it works on this message's content.
    replaceTextSpan(holder.recieveContent);
    initAvatar(mChat, holder.avatar);
    return convertView;
  }

  @Override
  public int getType() {
    return 3;
  }

  static class ViewHolder {
    TextView recieveContent;
    AsyncImageView avatar;
  }
}
