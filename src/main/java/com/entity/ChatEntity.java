/*
 * Represents one chat message and knows how to send itself. post either queues the message while
 * offline or passes it to a SendMessageUtil method chosen by its type code. The message fields,
 * type and listener must be set before post is called.
 */
package com.entity;

import android.content.Context;
import android.text.Editable;

import com.caltatec.MyApp;
import com.caltatec.chat.factory.MsgQueue;
import com.caltatec.chat.factory.SendMessageUtil;
import com.dalvelix.ChatReqSender;
import com.dalvelix.OnSendCompleteListener;
import com.util.UtilNet;

import java.io.Serializable;

/**
 * Implements ChatReqSender, so a queued instance can be handed back to post later and resent the
 * same way.
 */
public class ChatEntity implements Serializable, ChatReqSender {
	private static final long serialVersionUID = 1L;
	public String chat_uid;
	public String publish_uid;
	public String send_uid;
	public String mtime;
	public String ctime;
	public String face_url;
	public String nickname;
	public int type;//文本:0 图片:1 地图坐标:2 音频:3 礼物:4
    public String big_url; // 图片的url地址大
    public String small_url; // 缩略图的url地址小
    public String voice_length; // 语音的时长
    public String voice_url; // 语音的url地址
    public String link_url; // 文本链接
    public String push_content; // 豆豆排书接口生成的聊天信息，展示给用户
    public String gift_img;//图片资源(72px * 32px的png透明图片)
    public String gift_name;//商品名称
    public String gift_name_en;//英文
    public int gift_id;
    public int gift_num;
    
    public int wait_reply;//0不显示自动回复智能提示框按钮1显示客户端控制
    public String wait_reply_txt;
    public String lock_check_url;
    public int event_type;//约会事件类型
    public String event_id;//约会事件id
    public String event_title;//约会事件描述/主题
    public int is_read;
    public String event_status;//1服务中2已结束3已评价20已被举报0其它
    public String lock_text;
    public int mi_notify;//0之前着陆页面异常2其他直播新消息1第一个直播新消息
    public int left_button;//是否显示到达以前未达对应地址
    /**
     * Volatile because the playback state can be written and read from different threads. The
     * values are 1 not played, 2 playing and 3 finished.
     */
    public volatile int audioState;//状态（1未播放；2播放；3播放完成）
    
    public String show_url;
    public String show_txt;
    public String mLbsUrl;
    
    public String charm;//增加魅力值
    public int mark_new;//活动页面1新上榜显示2角标3什么都不展示
    /**
     * Passed unchanged to every send method so the sender's screen can refresh. It is not marked
     * transient, so Java serialization requires the listener object to be serializable too.
     */
    public OnSendCompleteListener onSendCompleteListener;//发送消息以后用于刷新自己的UI界面
    public int is_vip;//发送消息的人，若显示头像角标，部分情况下显示女神图标
    public Editable content; // 文本内容
    public Editable sys_msg;
    public int is_jump_home;//is_jump_home:(int)1跳转到第八个tab,其他:跳转到原首页
    public String callback_open;
    /**
     * The context must be the MyApp application object when online, because each send branch casts
     * it. Any other Context throws ClassCastException. The offline branch does not cast.
     */
    @Override
    public void post(Context context) {

        UtilNet mNet = UtilNet.getInstance(context);
        // With no connection the message is appended to the end of the shared
        // MsgQueue.requestStack and the queue is told to run, so queued messages keep their send
        // order.
        if (!mNet.isConnected()) {
        	// 无网络时放入待发送队列
        	MsgQueue.requestStack.addLast(this);
        	MsgQueue.executeRequest();
        } else {
            // Type codes follow the field comment: 0 text, 1 image, 2 map location, 3 audio, 4
            // gift. The image and gift calls also pass the same number as the type.
            switch (type) {
            case 0: // 文本
                SendMessageUtil.sendTextMsg((MyApp) context, this, onSendCompleteListener);
                break;
            case 1: // 图片
                SendMessageUtil.sendImgMsg((MyApp) context, this, 1, onSendCompleteListener);
                break;
            case 2: // 地图坐标
                SendMessageUtil.sendGpsMsg((MyApp) context, this,onSendCompleteListener);
                break;
            case 3: // 音频
                SendMessageUtil.sendVoiceMsg((MyApp) context, this,onSendCompleteListener);
                break;
            case 4: // 礼物
            	SendMessageUtil.sendGiftMsg((MyApp) context, this, 4, onSendCompleteListener);
                break;
            // Any other type code sends nothing and never calls the listener, so a caller waiting
            // on it gets no callback.
            default:
                break;
            }
        }
    }
}
