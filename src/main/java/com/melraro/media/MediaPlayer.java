package com.melraro.media;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * A player of one stream into a Surface. It starts once it is given a surface; its listeners are
 * called on the main thread, and never after the player has stopped.
 */
public abstract class MediaPlayer {
    /** info: the first frame is drawn */
    public static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    /** error: the stream could not be fetched; extra is the code of the failure */
    public static final int MEDIA_ERROR_IO = -1004;

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnInfoListener mInfoListener;
    private OnErrorListener mErrorListener;
    private OnCompletionListener mCompletionListener;
    protected volatile boolean bStopped = false;

    public void registerInfoListener(OnInfoListener l) {
        mInfoListener = l;
    }

    public void registerErrorListener(OnErrorListener l) {
        mErrorListener = l;
    }

    public void registerCompletionListener(OnCompletionListener l) {
        mCompletionListener = l;
    }

    protected void notifyInfo(int what, int extra) {
        mHandler.post(() -> {
            if (!bStopped && mInfoListener != null) {
                mInfoListener.onInfo(this, what, extra);
            }
        });
    }

    /** An error ends playback: the player stops, then its listener hears of it. */
    protected void notifyError(int what, int extra) {
        mHandler.post(() -> {
            if (!bStopped) {
                stop();
                if (mErrorListener != null) {
                    mErrorListener.onError(this, what, extra);
                }
            }
        });
    }

    protected void notifyCompletion() {
        mHandler.post(() -> {
            if (!bStopped) {
                stop();
                if (mCompletionListener != null) {
                    mCompletionListener.onCompletion(this);
                }
            }
        });
    }

    /** Starts playback into the surface. */
    public abstract void setSurface(Surface surface);

    /** Milliseconds played since the player started. */
    public abstract int getCurrentPosition();

    public abstract void setSpeed(float speed);

    public abstract void play();

    public abstract void pause();

    /** Stops playback and releases what it holds; a stopped player stays stopped. */
    public abstract void stop();

    public abstract boolean isPlaying();

    /** Whether a frame (40-byte header and data) holds H.265: codec byte 28 is 6 or 7. */
    public static boolean isH265(ByteBuffer frame) {
        int codec = frame.get(28);
        return codec == 6 || codec == 7;
    }
}
