package com.entity;

import android.text.SpannableStringBuilder;

public class ChatSingleEntity {
    public long mtime; // 时间戳
    public int type; // 聊天消息类型
    public String sender; // 发送人 用户id
    public SpannableStringBuilder content; // 消息主要内容
    public String location; // true:地理位置 false;非地理位置
    public int related; //是否已通知投诉/申诉中
    public int width; // 消息体为图片是定义的宽度
    public int height; // 消息体为图片是定义的高度
    public String small_url; // 缩略图的url地址
    public String big_url; // 图片的url地址
    public String spx_url; // 语音的url地址
    public int mute; // 是否静音
    public String seconds_num; // 语音的时长
    public int isMark; // 是否打印评分获取评分信息
    public String fid;// 消息记录id
    public int isSpxDownload;// 标记语音是否下载完毕
    public long mLocalTime;// 本地时间，用于排序使用(单位为秒)
    
    /**
     * 消息后台是否已读
     */
    public int is_read = -1;

    /**
     * Returns a fresh, empty ChatEntity. No field of this object is copied into it.
     */
    public ChatEntity createChatEntity(){
        return new ChatEntity();
    }
}
