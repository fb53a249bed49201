/*
 * Software video path: on the first frame it creates a native VideoDecoder bound to the Surface,
 * and onRend then decodes each frame synchronously and sleeps to pace frames by their timestamps.
 * Timestamps arrive as unsigned ms at offset 4 and are kept in µs; the first shown and latest
 * frame times feed getCurrentPosition. setSpeed and setFixRenderTime change how onRend computes
 * the wait, while pause only holds back the rendering-start event. onRendStart and onRendStop must
 * alternate, as start throws when a decoder already exists.
 */
package com.melraro.media.util.codec;

import android.view.Surface;

import com.melraro.media.MediaPlayer;

import java.nio.ByteBuffer;

public class SWVideoRenderImpl implements VideoRender {

    private final Surface mSurface;
    private MediaPlayer.OnInfoListener mInfoListener;
    private MediaPlayer.OnPreparedListener mPreparedListener;
    private boolean bPause = false;
    private int mHeight;
    private int mWidth;
    private boolean bFixVideoRender = false;
    private VideoDecoder mVideoDecoder;
    private float mSpeed = 1;
    private long mLastPresentationTimeUs = -1;
    private long mFirstFrameTimeUs = -1;
    private long mLastFrameTimeUs = -1;

    /**
     * Scales the interval by e raised to (delay - lag) seconds and rounds: 40000 µs with lag
     * 200000 and delay 100000 gives 40000 × e^-0.1, about 36193.
     */
    private static final long fixSleepTime(long interval, long lag, long delay) {
        return (long) (interval * Math.exp((delay - lag) / 1000000.0) + 0.5);
    }

    /**
     * True when the byte at absolute offset 28 is 6 or 7; onRendStart then passes 1 to
     * decoder_create instead of 0.
     */
    private static boolean isH265(ByteBuffer buffer) {
        int nal_type = buffer.get(28);
        return nal_type == 6 || nal_type == 7;
    }

    @Override
    public void pause() {
        bPause = true;
    }

    @Override
    public void play() {
        bPause = false;
    }

    @Override
    public void setSpeed(float speed) {
        mSpeed = speed;

    }

    @Override
    public int getCurrentPosition() {
        return (int) ((mLastFrameTimeUs - mFirstFrameTimeUs) / 1000);
    }

    @Override
    public int getVideoHeight() {
        return mHeight;
    }

    @Override
    public int getVideoWidth() {
        return mWidth;
    }

    @Override
    public void setFixRenderTime(boolean bFix) {
        bFixVideoRender = bFix;
    }


    public SWVideoRenderImpl(Surface surface, MediaPlayer.OnInfoListener infoListener,
                             MediaPlayer.OnPreparedListener onPreparedListener, long delayUS) {
        this.mSurface = surface;
        this.mInfoListener = infoListener;
        this.mPreparedListener = onPreparedListener;
        this.delayUS = delayUS;
    }

    @Override
    public void onRendStart(ByteBuffer buffer) {
        // Width and height are signed shorts at absolute offsets 12 and 14 of the first frame.
        mWidth = buffer.getShort(12);
        mHeight = buffer.getShort(14);
        if (mVideoDecoder != null) {
            throw new IllegalStateException("VideoDecoder already inited!");
        }
        mVideoDecoder = new VideoDecoder();
        boolean bH265 = isH265(buffer);
        mVideoDecoder.decoder_create(mSurface, bH265 ? 1 : 0);

        if (mPreparedListener != null) {
            mPreparedListener.onPrepared(null);
        }
    }

    private byte[] mRGB;
    private final long delayUS;

    protected long uint2Long(int a) {
        // Adds 2^32 to negative values so the int is read as unsigned: -1 becomes 4294967295.
        return a >= 0 ? a : ((long) Integer.MAX_VALUE) + 1 + ((long) Integer.MAX_VALUE) + 1 + a;
    }

    boolean bFirstShow = false;
    boolean bStartRender = false;

    @Override
    public boolean onRend(ByteBuffer data, long ntp) throws InterruptedException {
        long pts = uint2Long(data.getInt(4));
        long tick_wait = 0;
        // No wait before the first decoded frame; after that the wait follows the timestamp gap to
        // the previous frame.
        if (mLastPresentationTimeUs != -1) {
            // ntp is in µs and pts in ms, so the lag is taken in µs, like delayUS.
            long spendTime = ntp - pts * 1000;
            if (spendTime < 0) {
                spendTime = 0;
            }
            long delta = pts * 1000 - mLastFrameTimeUs;
            if (mSpeed != 0) {
                delta /= mSpeed;
            }
            if (delta > 0) {
                // Flat-mode example: frames 40 ms apart at speed 2 give 20000 µs, 0.8 of that is
                // 16000 µs, so tick_wait is 16 ms. A gap over 0.5 s is cut to 100000 µs.
                if (delta > 500 * 1000) {
                    delta = 100 * 1000;
                }
                long sleepTime = 0;
                if (bFixVideoRender) {
                    sleepTime  = fixSleepTime(delta, spendTime, delayUS);
                } else {
                    sleepTime = (long) (delta * 0.8);
                }
                if (sleepTime > 0) {
                    tick_wait = sleepTime / 1000;
                }
            }
        }
        long time_start = System.currentTimeMillis();
        // frame payload starts after the 40-byte header
        mVideoDecoder.decoder_decode(data.array(), 40, data.remaining() - 40, new int[]{0, 0});

        // The rendering-start event fires once, on the first frame decoded while not paused;
        // mInfoListener is called without a null check, so it must be set.
        if (!bFirstShow && !bPause) {
            bFirstShow = true;
            mFirstFrameTimeUs = pts * 1000;
            // 3: video rendering start
            mInfoListener.onInfo(null, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        }
        long time_end = System.currentTimeMillis();
        long dec_cost = time_end - time_start;
        mLastPresentationTimeUs = System.nanoTime() / 1000;
        mLastFrameTimeUs = pts * 1000;
        // Decode time in ms is taken off the wait: with tick_wait 16 and a 5 ms decode the thread
        // sleeps 11 ms, and a decode slower than the wait means no sleep.
        long calc_wait = tick_wait - dec_cost;

        if (calc_wait > 0) {
            Thread.sleep(calc_wait);
        }
        return true;
    }

    @Override
    public void onRendStop() {
        // Resetting the times to -1 makes the next onRend skip its wait and getCurrentPosition
        // return 0.
        if (mVideoDecoder != null) mVideoDecoder.decoder_close();
        mVideoDecoder = null;
        mFirstFrameTimeUs = -1;
        mLastFrameTimeUs = -1;
        mLastPresentationTimeUs = -1;
    }
}
