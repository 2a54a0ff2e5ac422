/*
 * Renders a system notice row. The constructor copies the entity's content, show_txt, show_url and
 * send_uid into fields. getView shows the content alone, or, when show_txt is non-empty, the
 * content followed by show_txt in blue. In that case a tap on the text opens show_url as a web
 * page through ScreenManager.
 */
package com.caltatec.chat.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.entity.ChatEntity;
import com.caltatec.R;
import com.caltatec.ScreenManager;
import com.caltatec.chat.Chat;
import com.util.TextViewLinkUtil;

/**
 * 系统通知
 *
 */
public class SystemNotifyItem extends AbstractChatItem {
    private ViewHolder holder;
    public Spanned textData;
    private String mShowTxt;
    private String mShowUrl;
    public Chat mChat;
    private String sendUid;
    private String tempStr;

    public SystemNotifyItem(Chat mChat, ChatEntity entity) {
        super(entity);
        textData = entity.content;
        mShowTxt = entity.show_txt;
        sendUid = entity.send_uid;
        mShowUrl = entity.show_url;
        this.mChat = mChat;
    }


    public View getView(Context mCon, LayoutInflater inflater, View convertView) {
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mCon).inflate(R.layout.chat_sys_item, null);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();
        // For example, content "Gift received" and show_txt "View" give tempStr "Gift
        // receivedView". The blue span runs from 13 to 17, covering only the appended part.
        if (!TextUtils.isEmpty(mShowTxt)) {
            // Joining through a String uses the content's plain text, so any spans already on
            // textData are not carried into the new text.
            tempStr = textData + mShowTxt;
            SpannableString mSS = new SpannableString(tempStr);
            TextViewLinkUtil.getForegroundColorSpan(mSS, mChat.getResources().getColor(
                            R.color.blue), tempStr.length() - mShowTxt.length(),
                    tempStr.length());
            holder.content.setText(mSS);
            holder.content.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ScreenManager.showWeb(mChat, mShowUrl, null);

                }
            });

        } else {
            // A recycled view may still hold the link listener from another notice, so the
            // listener is removed and clicking is turned off.
            holder.content.setText(textData);
            holder.content.setOnClickListener(null);
            holder.content.setClickable(false);
        }
        return convertView;
    }

    @Override
    public int getType() {
        return 10;
    }

    static class ViewHolder {
        TextView content;
    }
}
