/*
 * Drives one voice bubble in the nearby list through the VoicePlayer states by toggling three
 * child views: the duration text, the play icon and the loading indicator. load shows only the
 * loader, startAnim shows the playing icon without the duration, and stopAnim brings back the
 * duration with the idle icon. play hands mp3 URLs to AudioTool, whose listener drives the rest.
 * Start sets status 3 and runs startAnim through Trace.mHandler. End or error calls resetStatus,
 * which stops the player and then posts stopAnim.
 */
package com.caltatec.chat.factory;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalravik.AudioTool;
import com.caltatec.MyApp;
import com.caltatec.R;
import com.caltatec.chat.Chat;
import com.dalvelix.AudioPlayerListener;
import com.solnevel.framework.util.Trace;

/**
 * Voice bubble for the nearby list. mPreLayout and mVoiceLen must be set before any playback step,
 * since every view update reads mPreLayout; once its row is recycled, mPreLayout is null and the
 * view updates are skipped.
 */
public class VoiceNear extends VoicePlayer {
    public RelativeLayout mPreLayout;
    public String mVoiceLen;

    public VoiceNear(Context mCon, String mVoiceUrl) {
        super(mCon, mVoiceUrl);
    }

    protected void stopAnim() {
        if (mPreLayout == null) return;
        ((TextView) mPreLayout.findViewById(R.id.mNearAudioLen)).setVisibility(View.VISIBLE);
        ((TextView) mPreLayout.findViewById(R.id.mNearAudioLen)).setText(mVoiceLen + "''");
        mPreLayout.findViewById(R.id.mNearPlayIcon).setVisibility(View.VISIBLE);
        // The idle icon; startAnim uses a different drawable for the playing state, and this one
        // replaces it when playback stops.
        mPreLayout.findViewById(R.id.mNearPlayIcon).setBackgroundResource(R.drawable.activity_sound_v1_2x);
        mPreLayout.findViewById(R.id.mNearAudioLoad).setVisibility(View.GONE);
    }

    protected void startAnim() {
        if (mPreLayout == null) return;
        ((TextView) mPreLayout.findViewById(R.id.mNearAudioLen)).setVisibility(View.GONE);
        mPreLayout.findViewById(R.id.mNearPlayIcon).setVisibility(View.VISIBLE);
        mPreLayout.findViewById(R.id.mNearPlayIcon).setBackgroundResource(R.drawable.activity_sound2_v1_2x);
        mPreLayout.findViewById(R.id.mNearAudioLoad).setVisibility(View.GONE);
    }

    @Override
    public void resetStatus() {
        super.resetStatus();

        // stopAnim is posted through Trace.mHandler rather than run inline, since resetStatus is
        // also reached from the player's onEnd and onError callbacks.
        Trace.mHandler.post(new Runnable() {
            @Override
            public void run() {
                stopAnim();
            }
        });
    }

    @Override
    public void play() {
        // Only a non-empty URL containing ".mp3" reaches the player; for any other URL nothing
        // happens here and mStatus keeps the value 1 set by the caller.
        if (!TextUtils.isEmpty(mVoiceUrl) && mVoiceUrl.contains(".mp3"))

            AudioTool.playMp3(mVoiceUrl, new AudioPlayerListener() {
                @Override
                public void onStart() {
                    Trace.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Status 3 is set inside the posted runnable, so it changes in the
                            // same step as the playing icon.
                            mStatus = 3;
                            startAnim();
                        }
                    });
                }

                @Override
                public void onEnd() {
                    if (MyApp.gApp != null) {
                        AudioManager mAudioManager = (AudioManager) MyApp.gApp.getSystemService(Context.AUDIO_SERVICE);
                        if (mAudioManager != null) {
                            Trace.i(Chat.TAG, "Reset default Mode.");
                            // When playback ends, the audio mode is set to in-communication with
                            // the speakerphone on before the bubble is reset. This is skipped when
                            // the app instance or the audio service is missing.
                            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                            mAudioManager.setSpeakerphoneOn(true);
                        }
                    }

                    resetStatus();
                }

                @Override
                public void onError() {
                    // The error path resets status and views but leaves the audio mode untouched.
                    resetStatus();
                }
            });
    }

    @Override
    void load() {
        if (mPreLayout == null) return;
        mPreLayout.findViewById(R.id.mNearAudioLen).setVisibility(View.GONE);
        mPreLayout.findViewById(R.id.mNearPlayIcon).setVisibility(View.GONE);
        mPreLayout.findViewById(R.id.mNearAudioLoad).setVisibility(View.VISIBLE);
    }

}
