package com.dalnorio.qydoctor.IMPlugin.util;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Plays one voice message at a time. Starting a new one stops the previous one.
 */
public class MediaPlayTools {

    private static final String TAG = "MediaPlayTools";

    private static MediaPlayTools sInstance;

    private MediaPlayer mMediaPlayer;
    private OnVoicePlayCompletionListener mListener;

    private MediaPlayTools() {
    }

    public static synchronized MediaPlayTools getInstance() {
        if (sInstance == null) {
            sInstance = new MediaPlayTools();
        }
        return sInstance;
    }

    /**
     * Plays the file on the music stream (speaker) or the voice call stream (earpiece). Returns
     * false when it cannot be played.
     */
    public synchronized boolean playVoice(String path, boolean speaker) {
        stop();
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.setAudioStreamType(speaker ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    onPlayCompletion(mp);
                }
            });
            // Kept before start so a completion reported at once still finds it
            mMediaPlayer = player;
            player.prepare();
            player.start();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "playVoice:error:" + e);
            if (mMediaPlayer == player) {
                mMediaPlayer = null;
            }
            player.release();
        }
        return false;
    }

    /**
     * Returns true when a playback was stopped, false when nothing was playing or stopping failed.
     */
    public synchronized boolean stop() {
        if (mMediaPlayer == null) {
            return false;
        }
        MediaPlayer player = mMediaPlayer;
        mMediaPlayer = null;
        try {
            player.stop();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "stop:error:" + e);
        } finally {
            player.release();
        }
        return false;
    }

    public synchronized void setOnVoicePlayCompletionListener(OnVoicePlayCompletionListener listener) {
        mListener = listener;
    }

    // The listener is read at completion time, since callers set it after playVoice returns
    private void onPlayCompletion(MediaPlayer mp) {
        OnVoicePlayCompletionListener listener;
        synchronized (this) {
            if (mp != mMediaPlayer) {
                return;
            }
            mMediaPlayer = null;
            mp.release();
            listener = mListener;
        }
        if (listener != null) {
            listener.OnVoicePlayCompletion();
        }
    }

    public interface OnVoicePlayCompletionListener {
        void OnVoicePlayCompletion();
    }
}
