/*
 * Shows a voice recording popup in two layers: the first layer records, and after
 * completeRecordVoice the second layer offers playback, re-record and send. A finished recording
 * is either uploaded at once or handed to EncodeTask while the review layer is shown, depending on
 * needConfirm. Button clicks go through mListener to the inherited play, re-record and upload
 * routines. uploadRecordVoice hands the path and length to the registered IVoiceRecordListener in
 * a Bundle. Cancel, re-record and a successful upload each stop the progress animation and return
 * to the first layer.
 */
package com.obrora.audio;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalravik.EncodeTask;
import com.caltatec.R;
import com.caltatec.chat.Chat;
import com.dalvelix.IVoiceRecordListener;
import com.solnevel.framework.util.Trace;
import com.obrora.RoundProgressBar;

import java.io.File;

/**
 * 视图流程
 * （1）首层：录音
 * （2）次层：播放，重录，完成
 */
public class RecordVoiceWindow extends AbstractRecordVoiceWindow {

    /**
     * Only 0 and 1 are acted on in completeRecordVoice; any other value skips both the upload and
     * the review layer.
     */
    public int needConfirm = 1;//0: 不需要试听，直接上传;   1:需要试听

    public View firstLayout;
    public View secondLayout;
    private LinearLayout mSendLayout;

    private RoundProgressBar mRoundBar;

    public Button mVoiceRecordBtn;
    public ImageView mVoiceRecordPlay;
    public Button mVoiceReRecordBtn;
    public Button mVoiceRecordComplete;
    public CheckBox mDetailVoiceCb;
    /**
     * Checkbox label; when it is null or empty, completeRecordVoice leaves the checkbox visibility
     * untouched.
     */
    public String mCBDesTex;

    private IVoiceRecordListener voiceListener;

    /**
     * init runs in the constructor body, after the field initializers, so mListener is already
     * assigned when initBasicViews attaches it.
     */
    public RecordVoiceWindow(Context context, int layoutId) {
        init(context, layoutId);
    }

    /**
     * Records the encoded file's absolute path and the listen flag; mFile must be non-null because
     * getAbsolutePath is called on it directly.
     */
    public void bornMp3Url(boolean canListen, File  mFile){
        isCanListen = canListen;
        mAudioUrl = mFile.getAbsolutePath();
        Trace.i(Chat.TAG, "Step 2: mAudioUrl: "+ mAudioUrl);
    }

    @Override
    public void completeRecordVoice(String fileUrl, int timeLen) {
        // The flag stays false from here until bornMp3Url sets it again.
        isCanListen = false;
        Trace.i(Chat.TAG, "Step 1: encodePath: "+ fileUrl);
        if (this.needConfirm == 0) {
            uploadVoice();
        } else if (this.needConfirm == 1) {

            // EncodeTask receives this window and the raw path; the review layer below is shown
            // straight away without waiting for the task.
            new EncodeTask(this).execute(fileUrl);

            if (!TextUtils.isEmpty(mCBDesTex)) {
                mDetailVoiceCb.setVisibility(View.VISIBLE);
                mDetailVoiceCb.setText(mCBDesTex);
            }
            firstLayout.setVisibility(View.GONE);
            secondLayout.setVisibility(View.VISIBLE);
            mSendLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 重新录制的风格
     * 1：弹窗风格，重录时关闭弹窗
     */
    public void setReRecordStyle(int style) {
        mStyle = style;
    }

    public void setNeedConfirm(int needConfirm) {
        this.needConfirm = needConfirm;
    }

    public void setVoiceListener(IVoiceRecordListener voiceListener) {
        this.voiceListener = voiceListener;
    }

    @Override
    public void init(Context context, int layoutId) {
        // super.init must come first because initBasicViews finds every view through rootLayout.
        super.init(context, layoutId);
        initBasicViews();
    }

    private void initBasicViews() {
        firstLayout = rootLayout.findViewById(R.id.mVoiceFirstLayout);
        secondLayout = rootLayout.findViewById(R.id.mVoiceSecondLayout);
        mSendLayout = (LinearLayout) rootLayout.findViewById(R.id.mSendLayout);

        mRatingBar = (RatingBar) rootLayout.findViewById(R.id.mRateBar);
        mRoundBar = (RoundProgressBar) rootLayout.findViewById(R.id.mRoundBar);

        mVoiceRecordPlay = (ImageView) rootLayout.findViewById(R.id.mVoiceRecordPlay);
        mVoiceReRecordBtn = (Button) rootLayout.findViewById(R.id.mVoiceReRecordBtn);
        mVoiceRecordComplete = (Button) rootLayout.findViewById(R.id.mVoiceRecordComplete);
        mVoiceRecordPlay.setOnClickListener(mListener);
        mVoiceReRecordBtn.setOnClickListener(mListener);
        mVoiceRecordComplete.setOnClickListener(mListener);

        mRecordTime = (TextView) rootLayout.findViewById(R.id.mRecordTime);
        mRecordTime.setText("");
        mRatingBar.setProgress(0);

        mDetailVoiceCb = (CheckBox) rootLayout.findViewById(R.id.mDetailVoiceCb);
    }

    protected View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.mVoiceRecordPlay:
                    // 播放录音
                    startPlayVoice();
                    break;
                case R.id.mVoiceReRecordBtn:
                    // 重新录制
                    repeatRecordVoice();
                    break;
                case R.id.mVoiceRecordComplete:
                    // 点击后上传
                    stopPlayVoice();
                    // The time label and level bar are cleared before the upload so the window
                    // opens blank next time.
                    mRecordTime.setText("");
                    mRatingBar.setProgress(0);
                    uploadVoice();
                    break;
            }
        }
    };

    @Override
    public void updateRecordAnim(boolean enabled, int progress) {
        if (enabled) {
            mRoundBar.startCartoom(progress);
        } else {
            mRoundBar.stopCartoom();
        }
    }

    @Override
    public boolean uploadRecordVoice(String filePath, int totalTime) {
        boolean result = false;
        if (filePath != null && totalTime != 0) {
            if (voiceListener != null) {
                Bundle data = new Bundle();
                data.putString("voicePath", filePath);
                data.putInt("voiceLen", totalTime);

                voiceListener.onComplete(data);
                result = true;

                mRoundBar.stopCartoom();
                firstLayout.setVisibility(View.VISIBLE);
                secondLayout.setVisibility(View.GONE);
                mSendLayout.setVisibility(View.GONE);
            }
        } else {
            Trace.showShortToast(R.string.mRecordToUpload);
        }
        return result;
    }

    @Override
    public void cancelRecordVoice() {
        // The parent's cancel runs first, then the listener is told, then the visible state is
        // reset to the first layer.
        super.cancelRecordVoice();

        if (voiceListener != null) {
            voiceListener.onCancel();
        }

        mRoundBar.stopCartoom();
        mRecordTime.setText("");
        mRatingBar.setProgress(0);
        firstLayout.setVisibility(View.VISIBLE);
        secondLayout.setVisibility(View.GONE);
        mSendLayout.setVisibility(View.GONE);
    }

    @Override
    public void repeatRecordVoice() {
        super.repeatRecordVoice();

        mRoundBar.stopCartoom();
        firstLayout.setVisibility(View.VISIBLE);
        secondLayout.setVisibility(View.GONE);
        mSendLayout.setVisibility(View.GONE);

        // With style 1 the popup is closed after the layers are reset, so it reopens on the
        // recording layer.
        if (mStyle == 1) {
            popupWindow.dismiss();
        }
    }
}
