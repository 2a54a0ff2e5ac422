/*
 * Contract for one row in the chat list: setChatEntity and getChatEntity carry the message,
 * getType gives the row kind, and getView returns the row's view, given a possibly reused
 * convertView. CHAT_TYPE_TXT to CHAT_TYPE_GIFT are the ChatEntity.type values 0 to 4 that
 * ItemChatFactory switches on, while VOICE_TO through GIFT_IN are a separate set of row codes.
 */
package com.caltatec.chat.factory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.entity.ChatEntity;

public interface IChatItem {

	View getView(Context mContext, LayoutInflater layoutInflater, View convertView);// 获得当前的Item的View

	public void setChatEntity(ChatEntity parseChat);

	public int getType();// 得到当前的item的类型

	public ChatEntity getChatEntity();

	/**
	 * ui不需要显示时的对应type
	 * */
	public final static int CHAT_TYPE_NOT_SHOW = -1;

	/**
	 * 此为EVENT聊天室的
	 * */
	public final static int CHAT_TYPE_TXT = 0;// 文字类型

	public final static int CHAT_TYPE_IMG = 1;// 图片消息类型

	public final static int CHAT_TYPE_GPS = 2;// 地理位置类型

	public final static int CHAT_TYPE_AUD = 3;// 音频类型

	public final static int CHAT_TYPE_GIFT = 4;// 礼物类型

	public final static int CHAT_TYPE_SYS = 10000;// 系统消息目前只和10000对话

	public static final int ChatPageNum = 20;

	public static final int ChatListPageNum = 100;

	/** 当前Item左右 文本/语音 */
	public static final int TEXT_TO = 2;

	public static final int TEXT_IN = 3;

	public static final int EMOJI_TO = 4;

	public static final int EMOJI_IN = 5;

	public static final int GPS_TO = 6;

	public static final int GPS_IN = 7;

	public static final int IMG_TO = 8;

	public static final int IMG_IN = 9;

	public static final int SYS_INFO = 10;

	public static final int TIME = 11;

	public static final int EMPTY = 12;

	public static final int NOT_SHOW = 13;

	public static final int VOICE_TO = 0;

	public static final int VOICE_IN = 1;

	public static final int GIFT_TO = 14;

	public static final int GIFT_IN = 15;

	/**
	 * The row codes run from 0 to 15 without gaps, so this count must grow with any new row code.
	 */
	public static final int TYPE_COUNT = 16;

}
