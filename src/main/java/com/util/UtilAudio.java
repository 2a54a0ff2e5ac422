/*
 * A lazily created singleton plays short bundled sounds through one SoundPool at the current
 * music-stream volume. putSound must run before playSound, because it loads five raw resources and
 * maps each resource id to the sound id returned by SoundPool.load.
 */
package com.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.caltatec.MyApp;
import com.caltatec.R;

public class UtilAudio {
    private static UtilAudio sInstance;
    public SparseIntArray mSoundPoolMap = new SparseIntArray();

    public SoundPool mSoundPool;
    private AudioManager mAudioManager;
    private Context mCon;
    public static UtilAudio instance() {
        if (sInstance == null) {
            sInstance = new UtilAudio();
        }
        return sInstance;
    }

    public UtilAudio() {
        // The pool allows up to 10 simultaneous streams on the music stream.
        mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
        mCon = MyApp.gApp;
    }

    public void playSound(int resId) {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) mCon.getSystemService(Context.AUDIO_SERVICE);
        }
        if (mAudioManager != null) {
            // The volume is the ratio of current to maximum music volume; for example 7 of 15
            // gives about 0.47, used for both channels.
            float volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                    / (float) mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // For a resource id that putSound never registered, SparseIntArray.get returns 0.
            mSoundPool.play(mSoundPoolMap.get(resId), volume, volume, 1, 0, 1);
        }
    }

    public void putSound() {
        mSoundPoolMap.put(R.raw.news, mSoundPool.load(mCon, R.raw.news, 1));
        mSoundPoolMap.put(R.raw.pushup, mSoundPool.load(mCon, R.raw.pushup, 1));
        mSoundPoolMap.put(R.raw.xiala, mSoundPool.load(mCon, R.raw.xiala, 1));
        mSoundPoolMap.put(R.raw.dislike, mSoundPool.load(mCon, R.raw.dislike, 1));
        mSoundPoolMap.put(R.raw.like, mSoundPool.load(mCon, R.raw.like, 1));
    }
}
