/*
 * Base class for voice bubbles that follows one playback attempt per instance through the int
 * mStatus. It keeps the most recently constructed instance in the static mVoiceTool. playAudio
 * checks whether the audio is already stored locally and plays it if so. Otherwise it calls load
 * and starts a download, whose callback then either plays or marks failure. Subclasses supply play
 * and load.
 */
package com.caltatec.chat.factory;

import android.content.Context;

import com.dalravik.AudioTool;
import com.dalravik.PlayerMp3Tool;
import com.caltatec.MyApp;
import com.caltatec.R;
import com.caltatec.near.adapter.NearAdapter;
import com.dalvelix.AudioDownFeedback;
import com.solnevel.framework.util.Trace;

public abstract class VoicePlayer {
    public static String TAG = "VoicePlayer";
    protected Context mCon;
    protected String mVoiceUrl;
    /**
     * Values set here are -1 new, 5 checking, 0 downloading, 1 about to play, 2 download failed
     * and 4 reset; VoiceNear adds 3 for started.
     */
    public int mStatus = -1;

    public static VoicePlayer mVoiceTool;

    public VoicePlayer(Context mCon, String mVoiceUrl) {
        this.mCon = mCon;
        this.mVoiceUrl = mVoiceUrl;

        // Building a new player resets the previous one, stopping its mp3 and clearing
        // NearAdapter.mPreUrl, before this instance takes the static slot.
        if (mVoiceTool != null) {
            mVoiceTool.resetStatus();
            mVoiceTool = null;
        }

        mVoiceTool = this;
    }

    public int getVoiceStatus() {
        return mStatus;
    }

    public void resetStatus() {
        PlayerMp3Tool.stopMp3();
        mStatus = 4;
        NearAdapter.mPreUrl = "";
    }

    public void playAudio() {
        if (MyApp.gApp.mChatting != null) {
            MyApp.gApp.mChatting.showEarModeView();
        }

        mStatus = 5;
        AudioTool.isAudioExist(mVoiceUrl, new AudioTool.CheckBackListener() {
            @Override
            public void checkFeedback(boolean isExist) {
                // When status is 2, an existing file is not played; the else branch then downloads
                // it again, because 2 is not 0.
                if (isExist && mStatus != 2) {
                    mStatus = 1;
                    play();
                } else {
                    if (mStatus != 0) {
                        mStatus = 0;
                        load();
                        AudioTool.downAudio(mCon, mVoiceUrl, mAudioDownFeedback);
                    }
                }
            }
        });
    }

    protected AudioDownFeedback mAudioDownFeedback = new AudioDownFeedback() {
        @Override
        public void callback(String pathBack) {
            // A null path means the download failed, so status becomes 2 and a toast is shown
            // instead of playing.
            if (pathBack != null) {
                mStatus = 1;
                play();
            } else {
                mStatus = 2;
                Trace.showShortToast(R.string.mDownFail);
            }
        }
    };

    abstract void play();

    abstract void load();

}
