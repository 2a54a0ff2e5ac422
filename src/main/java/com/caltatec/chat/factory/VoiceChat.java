/*
 * Plays an mp3 voice message while running a frame animation on mBar. play() hands the URL to
 * AudioTool.playMp3 and reacts to its start, end and error events. Start sets mStatus to 3 and
 * starts the animation; end and error both go through resetStatus(), which stops the animation and
 * shows its first frame. Animation changes are posted through Trace.mHandler rather than run
 * directly in the player callbacks.
 */
package com.caltatec.chat.factory;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.text.TextUtils;
import android.widget.ImageView;

import com.dalravik.AudioTool;
import com.caltatec.MyApp;
import com.caltatec.chat.Chat;
import com.dalvelix.AudioPlayerListener;
import com.solnevel.framework.util.Trace;

public class VoiceChat extends VoicePlayer {

    public VoiceChat(Context mCon, String mVoiceUrl) {
        super(mCon, mVoiceUrl);
    }

    /**
     * 动画
     */
    public ImageView mBar;

    @Override
    void load() {

    }

    /**
     * Does nothing unless the view's background is an AnimationDrawable.
     */
    protected void stopAnim(ImageView imageView) {
        if (imageView != null && imageView.getBackground() instanceof AnimationDrawable) {
            AnimationDrawable mFrameAnim = (AnimationDrawable) imageView.getBackground();
            mFrameAnim.stop();
            // Selecting frame 0 makes the stopped animation show its first frame instead of the
            // frame where it stopped.
            mFrameAnim.selectDrawable(0);
            imageView.clearAnimation();
        }
    }

    protected void startAnim(ImageView imageView) {
        if (imageView != null && imageView.getBackground() instanceof AnimationDrawable) {
            AnimationDrawable mFrameAnim = (AnimationDrawable) imageView.getBackground();
            mFrameAnim.start();
        }
    }

    @Override
    public void resetStatus() {
        super.resetStatus();
        Trace.mHandler.post(new Runnable() {

            @Override
            public void run() {
                // mBar is read when the runnable runs, so it stops whatever view is assigned at
                // that moment.
                stopAnim(mBar);
            }
        });
    }

    @Override
    public void play() {
        // Only URLs containing ".mp3" are played. An empty URL or any other URL leaves status and
        // animation unchanged.
        if (!TextUtils.isEmpty(mVoiceUrl) && mVoiceUrl.contains(".mp3")) {
            AudioTool.playMp3(mVoiceUrl, new AudioPlayerListener() {

                @Override
                public void onStart() {
                    Trace.mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            mStatus = 3;
                            startAnim(mBar);
                        }
                    });
                }

                @Override
                public void onEnd() {
                    if (MyApp.gApp != null) {
                        AudioManager mAudioManager = (AudioManager) MyApp.gApp.getSystemService(Context.AUDIO_SERVICE);
                        if (mAudioManager != null) {
                            Trace.i(Chat.TAG, "Reset default Mode.");
                            // After playback ends, the audio mode is set to MODE_IN_COMMUNICATION
                            // with speakerphone on, before status and animation are reset.
                            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                            mAudioManager.setSpeakerphoneOn(true);
                        }
                    }
                    resetStatus();

                }

                @Override
                public void onError() {
                    resetStatus();
                }
            });
        }
    }
}
