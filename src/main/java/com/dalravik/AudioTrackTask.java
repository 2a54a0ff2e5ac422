/*
 * Plays a raw PCM file (mono, 16-bit, 8000 Hz) through a streaming AudioTrack on a background
 * thread. doInBackground reads the whole file named by the first parameter, plays it, then
 * releases the track. stopTrack may be called from another thread to stop playback and cancel the
 * task. Both share the audioTrack field under synchronized(this), and clearing that field is how
 * stopTrack tells a run that has not yet started to skip play. The listener gets onError on
 * failure and onComplete with the path on success.
 */
package com.dalravik;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;

import com.caltatec.chat.Chat;
import com.dalvelix.OnAudioTrackListener;
import com.solnevel.framework.util.Trace;
import com.util.UtilFile;

import java.io.File;

public class AudioTrackTask extends AsyncTask<String, Void, String> {

    static final int frequency = 8000;
    static final int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    private AudioTrack audioTrack;
    private OnAudioTrackListener mAudioTrackListener;
    private Context context;
    private int playBufSize;

    public AudioTrackTask(final OnAudioTrackListener mPlayerListener,final Context context) {
        this.context = context;
        this.mAudioTrackListener = mPlayerListener;
    }


    @Override
    protected String doInBackground(String... params) {

        // construct the AudioTrack object and play the raw PCM file through it
        AudioTrack track = null;
        try {
            // The device's minimum buffer for this format is enough, because in MODE_STREAM write
            // blocks until the data is queued, so the whole file can go in one call.
            playBufSize = AudioTrack.getMinBufferSize(frequency,
                    channelConfiguration, audioEncoding);

            track = new AudioTrack
                    (AudioManager.STREAM_MUSIC,	frequency,
                            channelConfiguration, audioEncoding,
                            playBufSize, AudioTrack.MODE_STREAM);
            audioTrack = track;

            Trace.i(Chat.TAG, "audo url: " + params[0]);
            File file = new File(params[0]);
            // The whole file is held in memory: at 8000 samples of 2 bytes each, a 10-second clip
            // is 160000 bytes.
            byte[] buffer = UtilFile.getBytesFromFile(file);

            synchronized (this) {
                // stopTrack before play leaves nothing to play.
                if (audioTrack != track) {
                    return null;
                }
                track.play();
            }
            track.write(buffer, 0, buffer.length);
            track.flush();
        } catch (Exception e) {
            // onError runs on the background thread, and onPostExecute then skips onComplete.
            mAudioTrackListener.onError();
            e.printStackTrace();
            return null;
        } finally {
            if (track != null) {
                synchronized (this) {
                    // Release happens on every exit, whether success, failure or early return.
                    // Clearing the field keeps stopTrack from touching a released track.
                    track.release();
                    audioTrack = null;
                }
            }
        }


        return params[0];
    }

    public void stopTrack() {
        synchronized (this) {
            // Only a playing track is stopped. The field is cleared either way, so a run that has
            // not reached play returns without playing.
            if ((audioTrack != null) && (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)) {
                audioTrack.stop();
            }
            audioTrack = null;
        }
        // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so no
        // onComplete follows a stop.
        cancel(true);
    }

    @Override
    protected void onPostExecute(String result) {
        // A null result, from a failure or a skipped play, produces no onComplete.
        if (result != null) {
            mAudioTrackListener.onComplete(result);
        }
        super.onPostExecute(result);
    }
}
