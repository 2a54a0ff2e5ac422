/*
 * Models a chat history server reply, adding to the common response fields. It carries the message
 * list from oldest to newest, both users' info, the date event info, and flags for the reply,
 * call, gift and lock buttons.
 */
package com.entity;

import com.caltatec.chat.entity.BackReplyEntity;

import java.util.ArrayList;

/**
 * All fields are public and filled from the response by field name, so renaming one breaks the
 * mapping.
 */
public class ChatBack extends BaseEntity {
    private static final long serialVersionUID = 1L;
    public int wait_reply;//0无更多未接回复1有
    public BackReplyEntity wait_reply_data;//!=nil下一条未接回复
    public String show_txt;//聊天记录引导设置查看聊天功能
    public int left_button;//聊天记录是否显示到我的左侧按钮(1显示，不传或其他)
    public String show_url;//聊天记录，设置引导链接
    //有缘判断
    public GiftTips gift_tips;//有此字段，不显示“添加有缘人”浮动按钮，替之以点击可跳转的普通横幅
    public String call_url;//是显示查看通话按钮
    public int show_call;//显示通话按钮，url不为空直接跳转。
    public int detail_show_gift;//1有缘页送礼物按钮打开，否则不显示
    public String show_gift_url;//有缘页查看礼物链接
    public String lock_text ;
    public String lock_check_url;
    public String mtime;//0表示不进行数据展示(之前提示的时间)，”“表示没有更早的消息
    public ChatEventInfo event_info;//约会事件
    public ArrayList<ChatEntity> list;//返回消息列表(旧到新)
    public ParamMyInfo chat_userinfo;//聊天对象的用户信息
    public ParamMyInfo my_userinfo;//我的用户信息
}
