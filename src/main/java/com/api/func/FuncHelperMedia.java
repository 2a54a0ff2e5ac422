/*
 * Bridges web-page JavaScript calls to native media actions: choosing a photo upload method,
 * cutting video, recording voice and uploading it, playing voice clips, and launching the camera
 * for video. Voice playback keeps shared static state: mVoiceNow is the clip just requested and
 * mVoiceIng is the clip currently treated as playing. playVoice(json) compares the two, then
 * either plays a locally stored file or downloads it first. Each stage reports a numeric status to
 * the page's status function through executePlayCallback. Results of recording and uploading go
 * back to the page's success, error or cancel functions.
 */
package com.api.func;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.api.intent.IntentHelperFacade;
import com.api.intent.IntentMedia;
import com.dalravik.AudioTool;
import com.dalravik.PlayerMp3Tool;
import com.entity.WebPlayVoiceEntity;
import com.entity.WebRecordVoiceEntity;
import com.google.gson.Gson;
import com.caltatec.R;
import com.caltatec.activities.BasicFragment;
import com.caltatec.main.Home;
import com.caltatec.web.WebCommon;
import com.net.callback.FileCallback;
import com.net.callback.StringCallback;
import com.net.request.Request;
import com.dalvelix.AudioPlayerListener;
import com.dalvelix.IVoiceRecordListener;
import com.dalvelix.JsMedia;
import com.solnevel.framework.util.Trace;
import com.util.ClickHelper;
import com.util.UtilNet;
import com.obrora.audio.RecordVoiceWindowSingle;
import com.obrora.dialog.UplaodSelectionDialogFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FuncHelperMedia extends BaseFunctionHelper implements JsMedia {

    public static final String TAG = "FuncHelperMedia";

    /**
     * Status codes placed in the "status" field of executePlayCallback: 0 means ended or stopped,
     * 1 loading, 2 playing, and negative values mean a failure.
     */
    public static final int VOICE_PLAY_END = 0;
    //当前正在播放的音频实体.
    public static WebPlayVoiceEntity mVoiceIng;
    //点击播放过来的音频实体.
    public static WebPlayVoiceEntity mVoiceNow;
    /**
     * Static and replaced on every showVoiceWin call, so it only references the most recently
     * opened recording window.
     */
    public static RecordVoiceWindowSingle mPopWin;
    private static final int VOICE_LOADING = 1;//音频正在加载中
    private static final int VOICE_PLAYING = 2;//音频开始播放(即加载结束)
    private static final int VOICE_ERROR_NETWORK = -1;//音频播放失败
    private static final int VOICE_ERROR_LOADDWON = -2; //音频下载失败
    private static final int VOICE_FAIL_DECODE = -3; //音频解码失败


    public FuncHelperMedia(Activity Activity, BasicFragment mFragment) {
        super(Activity, mFragment);
    }

    @Override
    public void uploadPhoto(final String json) {
        // Taps that arrive too quickly after the previous one are dropped, so the dialog is not
        // opened twice.
        if (ClickHelper.isFastDoubleClick()) {
            return;
        }
        // Dialogs must be built on the UI thread, so the work is posted there.
        mAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showUpPhotoDialog(json);
            }
        });
    }

    public void showUpPhotoDialog(String json) {
        // The shared image mode is reset to -1 on every call, even when no dialog follows because
        // "uploadWay" is missing or null.
        IntentMedia.mImgMode = -1;
        try {
            JSONObject j = new JSONObject(json);
            // The whole original JSON is handed to the dialog factory together with the parsed
            // way, so the dialog can read any other fields itself.
            if (!j.isNull("uploadWay")) {
                int way = j.getInt("uploadWay");
                UplaodSelectionDialogFactory.getInstance(way, json, getActivity()).show();
            }
        } catch (JSONException e) {
            // Malformed JSON only logs a stack trace, so the page gets no feedback.
            e.printStackTrace();
        }
    }


    @Override
    public void cutVideoPhoto(String json) {
        // The raw JSON is forwarded unchanged under the "vedio_cut" key.
        IntentHelperFacade.getInstance().startActivity(getActivity(), "vedio_cut", json);
    }

    @Override
    @JavascriptInterface
    public void recordVoice(String json) {
        Trace.d("FuncHelperMedia", "json: " + json);
        // The parsed entity supplies needConfirm and title for the window, url and postData for
        // the upload, and successFunc, errorFunc and cancelFunc for the replies.
        final WebRecordVoiceEntity entity = new Gson().fromJson(json, WebRecordVoiceEntity.class);
        showVoiceWin(entity.needConfirm, entity.title, new IVoiceRecordListener() {
            @Override
            public void onComplete(Bundle data) {
                Trace.i("FuncHelperMedia", "VoiceListener.onComplete");
                Request request = new Request();
                // Extra post data is attached only when the page sent some.
                if (!TextUtils.isEmpty(entity.postData)) {
                    request.addPostParam(entity.postData);
                }
                // The recording window hands back the clip length and file path under the Bundle
                // keys "voiceLen" and "voicePath". The length is sent as the "voice_seconds" URL
                // parameter, and the file becomes the upload body.
                request.addUrlParam("voice_seconds", data.getInt("voiceLen"));
                request.setFileAddr(data.getString("voicePath"));

                request.setUrl(entity.url);
                request.setCallback(new StringCallback() {
                    @Override
                    public void callback(String callback) {
                        Trace.i("WebCommon", "callback: " + callback);
                        // The server's raw response text is passed unchanged to the page's success
                        // function.
                        invokeJsCallabck(entity.successFunc, callback);
                    }

                    @Override
                    public void onHasAnyException(Throwable e) {
                        super.onHasAnyException(e);
                        // Any exception is reported to the page as its toString() text.
                        invokeJsCallabck(entity.errorFunc, e.toString());
                    }

                });
                request.execute(getActivity());
            }

            @Override
            public void onCancel() {
                Trace.d("FuncHelperMedia", "VoiceListener.onCancel");
                // On cancel, the page's cancel function is invoked with no data.
                invokeJsCallabck(entity.cancelFunc);
            }
        });
    }

    //展示popupwindow.
    public void showVoiceWin(final int isConfirm, final String title, final IVoiceRecordListener mListener) {
        Trace.i("FuncHelperMedia", "展示PopWindow.");
        // With no activity, no window appears and the listener is never called, so the page gets
        // no callback at all.
        if (mAct != null) {
            mAct.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The window is anchored to the web root of whichever host is present. On a
                    // Home host, both the fragment and its layout must exist; with any other host,
                    // nothing is shown.
                    if (mAct instanceof WebCommon) {
                        mPopWin = new RecordVoiceWindowSingle(mAct, R.layout.voice_pop_single);
                        mPopWin.setVoiceTitle(title);
                        mPopWin.setNeedConfirm(isConfirm);
                        mPopWin.setVoiceListener(mListener);
                        mPopWin.show(((WebCommon) mAct).mWebRoot);
                    } else if (mAct instanceof Home && ((Home) mAct).mFragmentHome != null
                            && ((Home) mAct).mFragmentHome.mWebRootLayout != null) {
                        mPopWin = new RecordVoiceWindowSingle(mAct, R.layout.voice_pop_single);
                        mPopWin.setVoiceTitle(title);
                        mPopWin.setNeedConfirm(isConfirm);
                        mPopWin.setVoiceListener(mListener);
                        mPopWin.show(((Home) mAct).mFragmentHome.mWebRootLayout);
                    }
                }
            });
        }
    }

    /**
     * @param json String{"statusFunc":"getAudioStatus",
     *             "id":"id",
     *             "url":"url"}
     */
    @Override
    @JavascriptInterface
    public void playVoice(String json) {
        Trace.i("TTT", "点击开始播放音频.");
        mVoiceNow = new Gson().fromJson(json, WebPlayVoiceEntity.class);
        //获取上次播放音频的id.如果和当前要播放的音频的id相同则表示连续点击按钮,第二次点击,则进行暂停操作.
        if (mVoiceIng != null && TextUtils.equals(mVoiceIng.id, mVoiceNow.id)) {
            PlayerMp3Tool.stopMp3();
            executePlayCallback(mVoiceNow.id, mVoiceNow.statusFunc, VOICE_PLAY_END);
            mVoiceIng = null;
            Trace.i("TTT", "连续2次点击播放按钮停止音频播放.");
        } else {//否则结束不同的音频之间如果有的话,则结束上次的播放音频,开始播放最新的.
            // A tap on a different clip stops the old one first and reports 0 under the old clip's
            // id and status function, so the page can reset its button.
            if (mVoiceIng != null && !TextUtils.equals(mVoiceIng.id, mVoiceNow.id)) {
                PlayerMp3Tool.stopMp3();
                executePlayCallback(mVoiceIng.id, mVoiceIng.statusFunc, VOICE_PLAY_END);
                Trace.i("TTT", "连续2次点击播放按钮,如果为2段音频，则停止上一段播放下一段.");
            }
            //将当前最新要播放的音频赋值给上次播放的音频.一次循环结束.
            mVoiceIng = mVoiceNow;
            //要播放的音频本地如果已经存在则直接开启播放,否则开启存储.
            if (UtilNet.getInstance(getActivity()).isConnected()) {
                AudioTool.isAudioExist(mVoiceIng.url, new AudioTool.CheckBackListener() {
                    @Override
                    public void checkFeedback(boolean isExist) {
                        if (isExist) {
                            Trace.i("TTT", "音频已存在.");
                            executePlayCallback(mVoiceIng.id, mVoiceIng.statusFunc, VOICE_LOADING);
                            // A stored file is played directly: code 1 is reported first, then
                            // playback starts from the path derived from the URL.
                            playVoice(AudioTool.bornVoicePath(mVoiceIng.url), mVoiceIng.id, mVoiceIng.statusFunc);
                        } else {
                            Trace.i("TTT", "音频开始下载.");
                            downloadVoice(mVoiceIng.url, mVoiceIng.id, mVoiceIng.statusFunc);
                        }
                    }
                });
            } else {
                executePlayCallback(mVoiceIng.id, mVoiceIng.statusFunc, VOICE_ERROR_NETWORK);
            }
        }
    }

    //音频播放反馈.
    public void executePlayCallback(String voiceId, String statusFunc, int voiceCode) {
        // The payload has keys "id" and "status". For example, id "v1" with code 2 becomes a JSON
        // object holding "id":"v1" and "status":2, which is passed to statusFunc.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", voiceId);
        params.put("status", voiceCode);
        String param = new Gson().toJson(params);
        invokeJsCallabck(statusFunc, param);
    }

    //开启播放.
    private void playVoice(String url, final String voiceId, final String statusFunc) {
        // Start reports 2. Error reports -3 and end reports 0, and both clear mVoiceIng, so the
        // next tap on the same clip starts it again instead of being treated as stop.
        AudioTool.playMp3(url, new AudioPlayerListener() {
            @Override
            public void onStart() {
                Trace.i("TTT", "告诉服务器正在播放音频.");
                executePlayCallback(voiceId, statusFunc, VOICE_PLAYING);
            }

            @Override
            public void onError() {
                mVoiceIng = null;
                executePlayCallback(voiceId, statusFunc, VOICE_FAIL_DECODE);
            }

            @Override
            public void onEnd() {
                mVoiceIng = null;
                executePlayCallback(voiceId, statusFunc, VOICE_PLAY_END);
            }
        });
    }

    //下载音频.
    private void downloadVoice(final String url, final String voiceId, final String statusFunc) {
        Request request = new Request();
        // The clip is fetched with GET and saved to the path derived from its URL, which is the
        // same path the stored-file branch plays from.
        request.setUrl(url);
        request.setHttpType("GET");
        request.setCallback(new FileCallback() {
            @Override
            public void callback(String callback) {
                // A null result reports nothing and starts no playback.
                if (callback != null) {
                    Trace.i("TTT", "音频下载完毕，返回back: " + callback);
                    executePlayCallback(voiceId, statusFunc, VOICE_LOADING);
                    playVoice(AudioTool.bornVoicePath(url), voiceId, statusFunc);
                }
            }

            @Override
            public void onHasAnyException(Throwable e) {
                super.onHasAnyException(e);
                // A download failure reports -2 to the page and also sends message 2 through the
                // helper.
                executePlayCallback(voiceId, statusFunc, VOICE_ERROR_LOADDWON);
                FuncHelperMedia.this.sendMessage(2);
            }
        }.setFilePath(AudioTool.bornVoicePath(url)));
        request.execute(getActivity());
    }

    @Override
    @JavascriptInterface
    public void recordVideo(final String json) {
        Trace.i("FuncHelperMedia", "record video json:" + json);
        if (mAct != null) {
            mAct.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mAct instanceof WebCommon) {
                        Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

                        // The capture intent is started only if some app can handle it; otherwise
                        // nothing happens and the page gets no reply.
                        if (videoIntent.resolveActivity(mAct.getPackageManager()) != null) {
                            IntentHelperFacade.getInstance().startActivity(getActivity(), "mUpSVV", json, videoIntent, null);
                        }
                    } else if (mAct instanceof Home && ((Home) mAct).mFragmentHome != null
                            && ((Home) mAct).mFragmentHome.mWebRootLayout != null) {
                    }
                }
            });
        }
    }
}
