/*
 * Plays short sounds from the app's assets through a SoundPool and exposes playback to page
 * scripts as the JavaScript object "audio" in the body, header and footer WebViews. init() must
 * run first: it builds the pool, the map from caller indexes to pool sound ids and the
 * AudioManager, and registers the interface. addSound fills that map; SoundJsInterface then plays
 * by index and controls the most recently started stream through mStreamID. mSoundEnable gates
 * every playback call, and only setSound changes it.
 */
package com.caltatec.manager;

import android.media.AudioManager;
import android.media.SoundPool;

import com.caltatec.Common;
import com.caltatec.JJDDClient;

import java.io.IOException;
import java.util.HashMap;

/**
 * 
 * @Title:SoundManager.java
 * @Description:声音播放管理类
 */

public class SoundManager {
    static final String LOG_TAG = "JJDDSound";

    public SoundPool mSoundPool;

    /**
     * Maps the caller's index to the id from SoundPool.load; play looks sounds up here, so an
     * index must be added before it is played.
     */
    private HashMap<Integer, Integer> mSoundPoolMap;

    private AudioManager mAudioManager;

    private JJDDClient mClient;

    public SoundJsInterface soundJsInterface = null;

    /**
     * Stream id from the last play call; setRate, stepRate, pause, resume and stop act on this one
     * stream only.
     */
    private int mStreamID;

    private boolean mSoundEnable = true;

    public SoundManager(JJDDClient mClient) {
        this.mClient = mClient;
    }

    public void init() {
        // Up to four sounds can play at once on the music stream.
        mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        mSoundPoolMap = new HashMap<Integer, Integer>();
        mAudioManager = (AudioManager) mClient
                .getSystemService("audio");
        soundJsInterface = new SoundJsInterface();
        mClient.mBodyWebView.addJavascriptInterface(soundJsInterface,
                "audio");
        mClient.mHeadWebView.addJavascriptInterface(soundJsInterface,
                "audio");
        mClient.mFootWebView.addJavascriptInterface(soundJsInterface,
                "audio");
    }

    public void addSound(int index, String SoundID) {
        try {
            // The asset is opened as a file descriptor, so it must be stored uncompressed in the
            // package; on IOException the index stays unmapped.
            mSoundPoolMap.put(index, mSoundPool.load(mClient.getAssets()
                    .openFd(SoundID), 1));
        } catch (IOException e) {
            e.printStackTrace();
            Common.logD(LOG_TAG, e.getMessage());
        }

    }

    public void release() {
        // Afterwards mSoundPool and the map are null, so later calls other than init throw until
        // init runs again.
        mSoundPool.release();
        mSoundPool = null;
        mSoundPoolMap.clear();
        mSoundPoolMap = null;
    }

    public class SoundJsInterface {

        private float mRate = 1.0f; /* 播放速率 */

        private boolean playing = false; /* 声音播放状态 */

        private int loopMode = 0; /* 循环模式 */

        /**
         * Once set to zero or above by setPlayIndex, it overrides the soundID passed to play.
         */
        private int mPlayIndex = -1;

        SoundJsInterface() {
            playing = false;
        }

        /**
         * 播放声音
         * 
         * @param soundID loop 循环模式 rate 播放速率
         */
        public void play(int soundID, int loop, float rate) {
            if (mSoundEnable) {
                loopMode = loop;
                mRate = checkRate(rate);
                // Volume is the music stream's level as a fraction of its maximum, e.g. level 6 of
                // 15 gives 0.4 on both channels.
                float streamVolume = mAudioManager
                        .getStreamVolume(AudioManager.STREAM_MUSIC)
                        / (float) mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                if (mPlayIndex < 0) {
                    // loop follows SoundPool: 0 plays once, -1 loops forever, n repeats n more
                    // times. An index with no loaded sound makes get return null, which throws
                    // when unboxed.
                    mStreamID = mSoundPool.play(mSoundPoolMap.get(soundID),
                            streamVolume, streamVolume, 0, loop, mRate);
                } else {
                    mStreamID = mSoundPool.play(
                            mSoundPoolMap.get(mPlayIndex), streamVolume,
                            streamVolume, 0, loop, mRate);
                }
                playing = true;
            }

        }

        public void setPlayIndex(int playindex) {
            mPlayIndex = playindex;
        }

        /**
         * 设置当前播放速率
         */
        public void setRate(float rate) {
            if (mSoundEnable) {
                mRate = checkRate(rate);
                mSoundPool.setRate(mStreamID, mRate);
            }
        }

        private float checkRate(float rate) {
            // Clamps to the 0.5 to 2.0 range: 3.0 becomes 2.0 and 0.2 becomes 0.5.
            if (rate > 2.0f)
                rate = 2.0f;
            else if (rate < 0.5f)
                rate = 0.5f;
            return rate;
        }

        /**
         * 步进调整播放速率
         */
        public void stepRate(float step) {
            if (mSoundEnable) {
                // Example: rate 1.8 stepped by 0.5 gives 2.3, clamped to 2.0.
                mRate += step;
                mRate = checkRate(mRate);
                mSoundPool.setRate(mStreamID, mRate);
            }

        }

        /**
         * 暂停播放
         */
        public void pause() {
            if (mSoundEnable) {
                mSoundPool.pause(mStreamID);
            }
        }

        /**
         * 继续播放
         */
        public void resume() {
            if (mSoundEnable) {
                // After stop, resume starts index 1 again (or mPlayIndex when set) with the last
                // loop mode and rate rather than resuming the stopped stream.
                if (!playing) {
                    play(1, loopMode, mRate);
                } else {
                    mSoundPool.resume(mStreamID);
                }
            }
        }

        /**
         * 停止播放
         */
        public void stop() {
            if (mSoundEnable) {
                playing = false;
                mSoundPool.stop(mStreamID);
            }

        }

        /**
         * 释放资源
         */
        public void release() {
            if (mSoundEnable) {
                playing = false;
                // Releases the pool but keeps the reference, unlike the outer release.
                mSoundPool.release();
            }
        }

        public void setSound(boolean isEnable) {
            // Not gated by mSoundEnable, so sound can be switched back on.
            mSoundEnable = isEnable;
        }
    }
}
