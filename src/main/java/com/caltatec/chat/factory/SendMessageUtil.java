/*
 * Sends outgoing chat messages of five kinds (text, voice, location, image and gift) to the server
 * and records each result on the local chat record. Each send method builds a Request and attaches
 * a listener. The listener's before hook inserts the chat into the pending-send table through
 * StringPools.mDBManager, and its after hook deletes that entry once the server answers with ok 0
 * or 1. The matching callback then copies server times and URLs onto the same ChatEntity and
 * stores it. It notifies the open chat page for that chat_uid through the listener or a broadcast,
 * and on any exception pushes the chat back onto MsgQueue.requestStack. Every callback path ends
 * with MsgQueue.executeRequest(), so the queue keeps moving after each send.
 */
package com.caltatec.chat.factory;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.dalravik.EncodeTask;
import com.conts.StringPools;
import com.conts.UrlPools;
import com.db.XmlDB;
import com.entity.ChatEntity;
import com.entity.ParamImgChat;
import com.entity.Upload;
import com.google.gson.Gson;
import com.selnerel.BitmapUtil;
import com.caltatec.MyApp;
import com.caltatec.chat.Chat;
import com.caltatec.chat.entity.BackEntityImg;
import com.caltatec.chat.entity.BackEntityTxt;
import com.caltatec.chat.entity.BackEntityVoice;
import com.caltatec.chat.entity.ChatGiftSendStep2;
import com.caltatec.chat.entity.ChatGiftSendStep2Entity;
import com.net.callback.JsonCallback;
import com.net.listener.OnRequestListener;
import com.net.request.Request;
import com.dalvelix.OnSendCompleteListener;
import com.task.ParamInit;
import com.solnevel.framework.util.LogDebugger;
import com.solnevel.framework.util.Trace;
import com.util.MD5;
import com.util.UtilFolder;
import com.util.UtilParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Set;

public class SendMessageUtil {

    /**
     * Sends a text chat as POST fields to the msg/send endpoint. Every send method is synchronized
     * on the class, so concurrent callers build their requests one at a time.
     */
    public synchronized static void sendTextMsg(final MyApp application, final ChatEntity chat, final OnSendCompleteListener mListener) {

        Request request = new Request();
        request.setRequsetListener(new OnRequestListener<BackEntityTxt>() {

            @Override
            public void onBeforeBackground(Request request) {
                super.onBeforeBackground(request);
                // Storing the chat before the request runs means a send that never gets an answer
                // stays in the pending table.
                StringPools.mDBManager.insertOneSendChat(chat);
            }

            @Override
            public void onAfterBackground(BackEntityTxt value) {
                super.onAfterBackground(value);
                // Any response with ok 0 or 1 removes the pending record. A null response or any
                // other ok value leaves it in place.
                if ((value != null && value.ok == 1) || (value != null && value.ok == 0)) {
                    // 发送成功 or return msg
                    StringPools.mDBManager.delOneMsgChat(chat);
                }
            }
        });

        // setPostParam
        request.addPostParam("chat_uid", chat.chat_uid);
        request.addPostParam("event_id", chat.event_id);
        request.addPostParam("publish_uid", chat.publish_uid);
        request.addPostParam("event_type", chat.event_type);
        request.addPostParam("ctime", chat.ctime);

        try {
            // Spans in the content are first turned into a Unicode string and then URL-encoded as
            // UTF-8. If encoding throws, the content field is simply not added.
            String postContent = URLEncoder.encode(UtilParser.convertSpanString2Unicode(chat.content.toString()), "UTF-8");
            request.addPostParam("content", postContent);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        request.addPostParam("type", chat.type);
        request.setUrl("http://mapi.chatapp.example/msg/send");
        Trace.i(Chat.TAG, "request.getPostParam():" + request.getPostParam());
        // The callback is given a null chatObj. It only needs the chat itself and the listener.
        request.setCallback(new SendTextMsgCallBack(chat, null, mListener).setBackType(BackEntityTxt.class));
        request.execute(application);
    }

    /**
     * Uploads a voice message as a file. Its metadata and upload credentials go in the URL query,
     * not in POST fields.
     */
    public synchronized static void sendVoiceMsg(final MyApp application, final ChatEntity chat, final OnSendCompleteListener mListener) {

        Request request = new Request();
        request.setRequsetListener(new OnRequestListener<BackEntityVoice>() {

            @Override
            public void onBeforeBackground(Request request) {
                super.onBeforeBackground(request);
                StringPools.mDBManager.insertOneSendChat(chat);

                // raw pcm recordings are encoded to mp3 before upload
                if (chat != null && !TextUtils.isEmpty(chat.voice_url)
                        && chat.voice_url.contains(".pcm")) {
                    File file = new File(chat.voice_url);
                    File fTo = EncodeTask.encode2Mp3(application, file);
                    // The chat now points at the encoded mp3, so the file set on the request below
                    // and the rename after upload both use the mp3, not the pcm.
                    chat.voice_url = fTo.getAbsolutePath();
                }

                // The upload path is set inside the hook because only after the optional encoding
                // is the final file known.
                request.setFileAddr(chat.voice_url);
            }

            @Override
            public void onAfterBackground(BackEntityVoice mBack) {
                super.onAfterBackground(mBack);

                if (mBack != null && !TextUtils.isEmpty(mBack.voice_url)) {// 发送成功
                    Trace.i(Chat.TAG, "chat.voice_url: " + chat.voice_url);

                    // When the server returns a voice_url, the local file is moved into folder
                    // index 2 and named by the MD5 of that server URL plus ".mp3". A later lookup
                    // by the remote URL can then find the file locally. The rename result is only
                    // logged; a failed rename is not retried.
                    File mFile = new File(chat.voice_url);
                    File mNew = new File(UtilFolder.getInstance().getIndexFolder(2),
                            MD5.getMD5(mBack.voice_url) + ".mp3");
                    boolean isOk = mFile.renameTo(mNew);
                    Trace.i(Chat.TAG, "rename ok?:" + mNew.getAbsolutePath() + "___-" + isOk);
                }

                // Same rule as the text send: ok 0 or 1 clears the pending record, anything else
                // keeps it.
                if ((mBack != null && mBack.ok == 1) || (mBack != null && mBack.ok == 0)) {
                    // 发送成功 or return msg
                    StringPools.mDBManager.delOneMsgChat(chat);
                }

            }
        });

        request.addUrlParam("chat_uid", chat.chat_uid);
        request.addUrlParam("event_id", chat.event_id);
        request.addUrlParam("publish_uid", chat.publish_uid);
        request.addUrlParam("event_type", chat.event_type);
        request.addUrlParam("ctime", chat.ctime);

        // Upload credentials are read as JSON stored under "mUpload". When nothing stored parses
        // to an object, u is null and uid, time and key are left off the URL.
        String str = XmlDB.getInstance(application).getKeyStringValue("mUpload", "");
        Upload u = new Gson().fromJson(str, Upload.class);

        if (u != null) {
            request.addUrlParam("uid", u.uid);
            request.addUrlParam("time", u.time);
            request.addUrlParam("key", u.key);
        }

        // voice_length is sent alongside the file so the server receives the clip length without
        // decoding the audio.
        request.addUrlParam("voice_length", chat.voice_length);
        request.setUrl("http://up.chatapp.example/msg/voice");

        request.setCallback(new SendVoiceMsgCallBack(application, chat, mListener).setBackType(BackEntityVoice.class));
        request.execute(application);
    }

    /**
     * 发送
     *
     * @param application
     * @param chat
     * @param mListener
     */
    public synchronized static void sendGpsMsg(final MyApp application, final ChatEntity chat, final OnSendCompleteListener mListener) {

        // Location message: same hooks and endpoint as the text send, but content is posted as is,
        // without the span conversion or URL encoding that text gets.
        Request request = new Request();
        request.setRequsetListener(new OnRequestListener<BackEntityTxt>() {

            @Override
            public void onBeforeBackground(Request request) {
                super.onBeforeBackground(request);
                StringPools.mDBManager.insertOneSendChat(chat);
            }

            @Override
            public void onAfterBackground(BackEntityTxt value) {
                super.onAfterBackground(value);
                if ((value != null && value.ok == 1) || (value != null && value.ok == 0)) {
                    // 发送成功 or return msg
                    StringPools.mDBManager.delOneMsgChat(chat);
                }
            }
        });

        // setPostParam
        request.addPostParam("chat_uid", chat.chat_uid);
        request.addPostParam("event_id", chat.event_id);
        request.addPostParam("publish_uid", chat.publish_uid);
        request.addPostParam("event_type", chat.event_type);
        request.addPostParam("ctime", chat.ctime);
        request.addPostParam("content", chat.content);
        request.addPostParam("type", chat.type);
        request.setUrl("http://mapi.chatapp.example/msg/send");

        // The location callback stores the result and, for the open chat, broadcasts only times
        // and type.
        request.setCallback(new SendGpsMsgCallBack(application, chat, mListener).setBackType(BackEntityTxt.class));
        request.execute(application);
    }

    /**
     * 发送图片消息
     *
     * @param application
     * @param chat
     * @param mListener
     */
    public synchronized static void sendImgMsg(final MyApp application, final ChatEntity chat, final int type, final OnSendCompleteListener mListener) {


        // Size and quality settings come from the cached ParamInit.mParamImgChat. They are loaded
        // with getUploadImgChat only when that cache is null.
        ParamImgChat m = ParamInit.mParamImgChat != null ? ParamInit.mParamImgChat : ParamInit.getUploadImgChat(application);
        // The source image is expected in folder index 4, named by the MD5 of chat.big_url with a
        // .png suffix. big_url is also the file key of the upload below.
        String mImgPath = UtilFolder.getInstance().getIndexFolder(4)
                + MD5.getMD5(chat.big_url) + ".png";
        // The file is decoded within m.width by m.height and then re-compressed as JPEG at
        // m.quality.
        Bitmap mBitmap = BitmapUtil.decodeByFile(mImgPath, m.width, m.height);

        final ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        // If decoding fails, mBitmap is null, outStream stays empty, and the upload carries a
        // zero-length byte array.
        if (mBitmap != null) {
            try {
                if (mBitmap.compress(Bitmap.CompressFormat.JPEG, m.quality, outStream)) {
                    outStream.flush();
                }
            } catch (IOException e) {
                LogDebugger.exception(e);
            }
        }

        // These fields travel in the URL query built by bornPostUrl, not as POST fields.
        final HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("chat_uid", chat.chat_uid);
        param.put("event_id", chat.event_id);
        param.put("publish_uid", chat.publish_uid);
        param.put("event_type", chat.event_type);

        // Same credential lookup as the voice upload; with no parsed Upload, uid, time and key are
        // not sent.
        String str = XmlDB.getInstance(application).getKeyStringValue("mUpload", "");
        Upload u = new Gson().fromJson(str, Upload.class);

        if (u != null) {
            param.put("uid", u.uid);
            param.put("time", u.time);
            param.put("key", u.key);
        }

        param.put("ctime", chat.ctime);

        Request request = new Request();
        HashMap<String, byte[]> source = new HashMap<String, byte[]>();
        // The compressed bytes are keyed by chat.big_url, the same value that named the local
        // file.
        source.put(chat.big_url, outStream.toByteArray());
        request.setFileByte(source);

        request.setRequsetListener(new OnRequestListener<BackEntityImg>() {

            @Override
            public void onBeforeBackground(Request request) {
                super.onBeforeBackground(request);
                StringPools.mDBManager.insertOneSendChat(chat);
            }

            @Override
            public void onAfterBackground(BackEntityImg value) {
                super.onAfterBackground(value);
                if ((value != null && value.ok == 1) || (value != null && value.ok == 0)) {
                    // 发送成功 or return msg
                    StringPools.mDBManager.delOneMsgChat(chat);
                }
            }
        });
        // The query is appended to UrlPools.mChatUploadImg, which may already carry its own query
        // string.
        request.setUrl(bornPostUrl(UrlPools.mChatUploadImg, param));
        request.setCallback(new SendImgMsgCallBack(application, chat, mListener).setBackType(BackEntityImg.class));
        request.execute(application);
    }

    public static String bornPostUrl(String mUrl, HashMap<String, Object> param) {
        if (mUrl.contains("?")) {
            mUrl += "&";
        } else {
            mUrl += "?";
        }
        Set<String> keySet = param.keySet();
        for (Object key : keySet) {
            mUrl = mUrl + key.toString() + "=" + param.get(key).toString() + "&";
        }

        mUrl = mUrl.substring(0, mUrl.length() - 1);
        return mUrl;
    }

    /**
     * 发送礼物
     *
     * @param application
     * @param chat
     * @param mListener
     */

    public synchronized static void sendGiftMsg(final MyApp application, final ChatEntity chat, final int type, final OnSendCompleteListener mListener) {

        // Gift message: same hooks and endpoint as the text send, with the gift encoded in the
        // content field.
        Request request = new Request();
        request.setRequsetListener(new OnRequestListener<ChatGiftSendStep2>() {

            @Override
            public void onBeforeBackground(Request request) {
                super.onBeforeBackground(request);
                StringPools.mDBManager.insertOneSendChat(chat);
            }

            @Override
            public void onAfterBackground(ChatGiftSendStep2 value) {
                super.onAfterBackground(value);
                if ((value != null && value.ok == 1) || (value != null && value.ok == 0)) {
                    // 发送成功 or return msg
                    StringPools.mDBManager.delOneMsgChat(chat);
                }
            }
        });

        // setPostParam
        if (chat != null) {
            request.addPostParam("chat_uid", chat.chat_uid);
            request.addPostParam("event_id", chat.event_id);
            request.addPostParam("publish_uid", chat.publish_uid);
            request.addPostParam("event_type", chat.event_type);
            request.addPostParam("ctime", chat.ctime);
        }

        // type comes from the argument, not from chat.type as in the text and location sends.
        request.addPostParam("type", type);

        // Content is the gift id followed by ",1"; for example gift_id 12 is sent as "12,1".
        request.addPostParam("content", chat.gift_id + ",1");

        request.setUrl("http://mapi.chatapp.example/msg/send");

        Trace.i(Chat.TAG, "request.getPostParam():" + request.getPostParam());

        // The gift callback parses the returned content for gift details before storing the chat.
        request.setCallback(new SendGiftMsgCallBack(application, chat, mListener).setBackType(ChatGiftSendStep2.class));
        request.execute(application);
    }


    //-------------------------------------callback  ---------------

    static class SendTextMsgCallBack extends JsonCallback<BackEntityTxt> {

        /**
         * The same ChatEntity passed to sendTextMsg. The callback updates it in place and requeues
         * it on failure.
         */
        private ChatEntity chat;
        OnSendCompleteListener mListener;
        String mChatObj;

        public SendTextMsgCallBack(ChatEntity chat, String chatObj, OnSendCompleteListener listener) {
            this.chat = chat;
            this.mChatObj = chatObj;
            mListener = listener;
        }

        /**
         * A response with ok 1 sets is_read to 0; any other ok sets it to 3. In both cases the
         * server mtime and ctime are copied onto the chat before updateOneChat stores it.
         */
        @Override
        public void callback(BackEntityTxt mBack) {

            if (mBack != null) {
                switch (mBack.ok) {
                    case 1: {
                        chat.is_read = 0;
                        chat.mtime = mBack.mtime;
                        chat.ctime = mBack.ctime;
                        StringPools.mDBManager.updateOneChat(chat);
                    }
                    break;

                    default: {
                        chat.is_read = 3;
                        chat.mtime = mBack.mtime;
                        chat.ctime = mBack.ctime;
                        StringPools.mDBManager.updateOneChat(chat);
                    }
                    break;

                }

                // 如果正在聊天
                if (MyApp.gApp.isInChatPage && TextUtils.equals(MyApp.gApp.mChatUid, chat.chat_uid)) {

                    // When a listener was given, it receives the updated chat with ok and msg.
                    // Otherwise a broadcast carries the new times, type and show fields so the
                    // open chat page can refresh. Either path runs only while the chat page for
                    // this chat_uid is open.
                    if (mListener != null) {
                        mListener.callback(chat, mBack.ok, mBack.msg);
                    } else {
                        Intent intent = new Intent("com.meiliyue.chat.msgupdate");
                        intent.putExtra("mtime", chat.mtime);
                        intent.putExtra("ctime", chat.ctime);
                        intent.putExtra("type", chat.type);
                        intent.putExtra("show_txt", chat.show_txt);
                        intent.putExtra("show_url", chat.show_url);
                        MyApp.gApp.sendBroadcast(intent);
                    }
                }
            }
            // This runs whether or not a response arrived, so a null response still lets the queue
            // continue.
            MsgQueue.executeRequest();
        }

        @Override
        public void onHasAnyException(Throwable e) {
            super.onHasAnyException(e);
            // On failure the same chat object goes to the tail of MsgQueue.requestStack before the
            // queue resumes. It is retried after the chats already waiting.
            MsgQueue.requestStack.addLast(chat);
            MsgQueue.executeRequest();
        }

    }

    /**
     * Voice variant of the text callback, with the same is_read mapping, page check and requeue on
     * failure.
     */
    static class SendVoiceMsgCallBack extends JsonCallback<BackEntityVoice> {
        private ChatEntity chat;
        private OnSendCompleteListener mListener;

        final MyApp application;

        public SendVoiceMsgCallBack(MyApp application, ChatEntity chatEntity, OnSendCompleteListener listener) {
            chat = chatEntity;
            mListener = listener;
            this.application = application;
        }

        @Override
        public void callback(BackEntityVoice mBack) {

            if (mBack != null) {
                switch (mBack.ok) {
                    case 1: {
                        chat.is_read = 0;
                        chat.mtime = mBack.mtime;
                        chat.ctime = mBack.ctime;
                        // Only on ok 1 is the local path replaced with the server voice_url. The
                        // stored chat and the broadcast then point at the remote file.
                        chat.voice_url = mBack.voice_url;

                        StringPools.mDBManager.updateOneChat(chat);
                    }
                    break;
                    default: {
                        chat.is_read = 3;
                        chat.mtime = mBack.mtime;
                        chat.ctime = mBack.ctime;
                        StringPools.mDBManager.updateOneChat(chat);
                    }
                    break;

                }
                // 如果正在聊天
                if (MyApp.gApp.isInChatPage && TextUtils.equals(MyApp.gApp.mChatUid, chat.chat_uid)) {

                    if (mListener != null) {
                        mListener.callback(chat, mBack.ok, mBack.msg);
                    } else {
                        Intent intent = new Intent("com.meiliyue.chat.msgupdate");
                        intent.putExtra("mtime", chat.mtime);
                        intent.putExtra("ctime", chat.ctime);
                        intent.putExtra("type", chat.type);
                        // Carries chat.voice_url, which is the server URL after ok 1 and still the
                        // local file path otherwise.
                        intent.putExtra("voice_url", chat.voice_url);

                        MyApp.gApp.sendBroadcast(intent);
                    }
                }
            }
            MsgQueue.executeRequest();
        }

        @Override
        public void onHasAnyException(Throwable e) {
            super.onHasAnyException(e);
            MsgQueue.requestStack.addLast(chat);
            MsgQueue.executeRequest();
        }
    }

    /**
     * Location variant of the text callback. Its broadcast carries only mtime, ctime and type.
     */
    static class SendGpsMsgCallBack extends JsonCallback<BackEntityTxt> {

        ChatEntity chat;
        OnSendCompleteListener mListener;
        final MyApp application;

        public SendGpsMsgCallBack(MyApp application, ChatEntity chatEntity, OnSendCompleteListener listener) {
            chat = chatEntity;
            mListener = listener;
            this.application = application;
        }

        @Override
        public void callback(BackEntityTxt mBack) {
            if (mBack != null) {
                switch (mBack.ok) {
                    case 1: {
                        chat.is_read = 0;
                        chat.mtime = mBack.mtime;
                        chat.ctime = mBack.ctime;
                        StringPools.mDBManager.updateOneChat(chat);
                    }
                    break;
                    default: {
                        chat.is_read = 3;
                        chat.mtime = mBack.mtime;
                        chat.ctime = mBack.ctime;
                        StringPools.mDBManager.updateOneChat(chat);
                    }
                    break;
                }

                // 如果正在聊天
                if (MyApp.gApp.isInChatPage && TextUtils.equals(MyApp.gApp.mChatUid, chat.chat_uid)) {

                    if (mListener != null) {
                        mListener.callback(chat, mBack.ok, mBack.msg);
                    } else {
                        Intent intent = new Intent("com.meiliyue.chat.msgupdate");
                        intent.putExtra("mtime", chat.mtime);
                        intent.putExtra("ctime", chat.ctime);
                        intent.putExtra("type", chat.type);

                        MyApp.gApp.sendBroadcast(intent);
                    }
                }
            }
            MsgQueue.executeRequest();
        }

        @Override
        public void onHasAnyException(Throwable e) {
            super.onHasAnyException(e);
            MsgQueue.requestStack.addLast(chat);
            MsgQueue.executeRequest();
        }
    }

    /**
     * Image variant of the text callback, with the same is_read mapping and requeue on failure.
     */
    static class SendImgMsgCallBack extends JsonCallback<BackEntityImg> {

        ChatEntity chat;
        OnSendCompleteListener mListener;
        final MyApp application;

        public SendImgMsgCallBack(MyApp application, ChatEntity chatEntity, OnSendCompleteListener listener) {
            chat = chatEntity;
            mListener = listener;
            this.application = application;
        }

        @Override
        public void callback(BackEntityImg mBack) {

            if (mBack != null) {
                switch (mBack.ok) {
                    case 1: {

                        chat.is_read = 0;
                        chat.mtime = mBack.mtime;
                        chat.ctime = mBack.ctime;
                        // On ok 1 the server big_url and small_url replace the chat's. The local
                        // big_url that named the source file and keyed the upload no longer
                        // appears on the stored chat.
                        chat.big_url = mBack.big_url;
                        chat.small_url = mBack.small_url;
                        StringPools.mDBManager.updateOneChat(chat);

                    }
                    break;
                    default: {
                        chat.is_read = 3;
                        chat.mtime = mBack.mtime;
                        chat.ctime = mBack.ctime;
                        StringPools.mDBManager.updateOneChat(chat);
                    }
                    break;
                }
                if (MyApp.gApp.isInChatPage && TextUtils.equals(MyApp.gApp.mChatUid, chat.chat_uid)) {

                    if (mListener != null) {
                        mListener.callback(chat, mBack.ok, mBack.msg);
                    } else {
                        Intent intent = new Intent("com.meiliyue.chat.msgupdate");
                        intent.putExtra("mtime", chat.mtime);
                        intent.putExtra("ctime", chat.ctime);
                        intent.putExtra("type", chat.type);
                        // The broadcast URLs are read from mBack, not from chat, so after a non-1
                        // ok they hold whatever that response carries.
                        intent.putExtra("big_url", mBack.big_url);
                        intent.putExtra("small_url", mBack.small_url);
                        MyApp.gApp.sendBroadcast(intent);

                    }
                }
            }
            MsgQueue.executeRequest();
        }

        @Override
        public void onHasAnyException(Throwable e) {
            // This callback logs instead of calling super.onHasAnyException, then requeues the
            // chat the same way as the others.
            Trace.i(Chat.TAG, "Send img onHasAnyException");
            MsgQueue.requestStack.addLast(chat);
            MsgQueue.executeRequest();
        }
    }

    /**
     * Gift variant. It needs the response's content field, which holds JSON describing the sent
     * gift.
     */
    static class SendGiftMsgCallBack extends JsonCallback<ChatGiftSendStep2> {

        ChatEntity chat;
        OnSendCompleteListener mListener;

        final MyApp application;

        public SendGiftMsgCallBack(MyApp application, ChatEntity chatEntity, OnSendCompleteListener listener) {
            chat = chatEntity;
            mListener = listener;
            this.application = application;
        }

        @Override
        public void callback(ChatGiftSendStep2 t) {
            // When the response or its content is null, nothing is updated or notified; only the
            // queue continues.
            if (t != null && t.content != null) {
                // The content is parsed before the switch, so it is parsed for every ok value,
                // although only the ok 1 branch reads mEntity.
                ChatGiftSendStep2Entity mEntity = new Gson().fromJson(t.content, ChatGiftSendStep2Entity.class);
                switch (t.ok) {
                    case 1: {
                        chat.is_read = 0;
                        chat.mtime = t.mtime;
                        chat.ctime = t.ctime;
                        // The raw content is turned into a display span and stored on the chat;
                        // sys_msg gets the same treatment below.
                        chat.content = UtilParser.bornSpan(t.content, MyApp.gApp);

                        // 额外参数
                        chat.gift_name = mEntity.gift_name;
                        chat.gift_name_en = mEntity.gift_name_en;
                        chat.gift_num = mEntity.gift_num;
                        chat.charm = mEntity.charm;
                        chat.gift_img = mEntity.gift_img;
                        chat.sys_msg = UtilParser.bornSpan(mEntity.sys_msg, MyApp.gApp);

                        StringPools.mDBManager.updateOneChat(chat);
                    }
                    break;
                    default: {
                        chat.is_read = 3;
                        chat.mtime = t.mtime;
                        chat.ctime = t.ctime;
                        // A failed gift keeps its original content and gift fields and only gets
                        // the new is_read and times.
                        StringPools.mDBManager.updateOneChat(chat);
                    }
                    break;
                }

                // 如果正在聊天
                if (MyApp.gApp.isInChatPage && TextUtils.equals(MyApp.gApp.mChatUid, chat.chat_uid)) {

                    if (mListener != null) {
                        mListener.callback(chat, t.ok, t.msg);
                    } else {
                        Intent intent = new Intent("com.meiliyue.chat.msgupdate");
                        intent.putExtra("mtime", chat.mtime);
                        intent.putExtra("ctime", chat.ctime);
                        intent.putExtra("type", chat.type);

                        // 特殊字段
                        intent.putExtra("event_type", chat.event_type);
                        // The span content is flattened to a String for the intent extra.
                        intent.putExtra("gift_content", chat.content.toString());
                        intent.putExtra("show_txt", chat.show_txt);
                        intent.putExtra("show_url", chat.show_url);
                        intent.putExtra("sys_msg", chat.sys_msg);

                        MyApp.gApp.sendBroadcast(intent);
                    }
                }

            }
            MsgQueue.executeRequest();
        }

        @Override
        public void onHasAnyException(Throwable e) {
            super.onHasAnyException(e);
            MsgQueue.requestStack.addLast(chat);
            MsgQueue.executeRequest();
        }
    }

}
