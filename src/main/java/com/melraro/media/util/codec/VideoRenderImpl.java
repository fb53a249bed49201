/*
 * Decodes H.264 or HEVC frames with a platform MediaCodec that renders straight to the Surface,
 * and paces output by presentation timestamps. onRendStart reads the size and parameter sets from
 * the first frame and configures the codec. Each onRend call then first drains and paces at most
 * one decoded frame and only then queues the next input frame, so output trails input. The codec
 * field is the shared state: until onRendStart succeeds, onRend only reports error -1007, and
 * onRendStop clears it so a new onRendStart can run. Delay, replay and blank-buffer options come
 * from StreamParam2, with defaults when none is passed.
 */
package com.melraro.media.util.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.melraro.media.MediaPlayer;
import com.melraro.media.StreamParam2;
import com.melraro.media.util.SL;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class VideoRenderImpl implements VideoRender {
    private static final String TAG = "VideoRenderImpl";

    private boolean bPause = false;
    private int mHeight;
    private int mWidth;
    /**
     * Defaults to true here, so the lag-based fixSleepTime pacing applies unless
     * setFixRenderTime(false) switches to a flat 80% of the interval.
     */
    private boolean bFixVideoRender = true;
    private boolean bRealPlay = false;
    private Surface mSurface;
    private MediaPlayer.OnInfoListener mInfoListener;
    private MediaPlayer.OnPreparedListener mPreparedListener;
    private MediaPlayer.OnErrorListener mErrorListener;
    private MediaCodec mMediaCodec;
    private final boolean replay;
    private float mSpeed = 1;
    /**
     * Presentation times in µs of the first and latest decoded output frames; getCurrentPosition
     * turns their difference into ms, and -1 marks none yet, which onRendStart restores.
     */
    private long mFirstPresentationTimeUs = -1;
    private long mLastPresentationTimeUs = -1;


    /**
     * Scales the interval by 1.5 and by e raised to (delay - lag) seconds, so lag above the target
     * delay shortens the sleep and lag below lengthens it. With interval 40000 µs and lag equal to
     * delay the result is 60000; with lag 300000 against delay 100000 it is 60000 × e^-0.2, about
     * 49124.
     */
    private static final long fixSleepTime(long interval, long lag, long delay) {
        long time = (long) ((1.5 * interval) * Math.exp((delay - lag) / 1000000.0) + 0.5);
        SL.i(TAG, String.format("fixSleepTime:%d,%d,%d,%d",interval,lag,delay,time));
        return time;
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
        Log.i(TAG, "mSpeed--------->" + speed);
    }

    @Override
    public int getCurrentPosition() {
        return (int) ((mLastPresentationTimeUs - mFirstPresentationTimeUs) / 1000);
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

    private final StreamParam2 mParam;

    public VideoRenderImpl(Surface surface, MediaPlayer.OnInfoListener infoListener,
                           MediaPlayer.OnPreparedListener onPreparedListener, MediaPlayer.OnErrorListener errorListener, boolean bRealPlay, StreamParam2 param) {
        this.mSurface = surface;
        this.mInfoListener = infoListener;
        this.mPreparedListener = onPreparedListener;
        this.mErrorListener = errorListener;
        this.bRealPlay = bRealPlay;
        if (param != null) {
            mParam = param;
        } else {
            mParam = new StreamParam2();
        }
        // Target delay in µs for fixSleepTime, 100000 unless the param overrides it; the replay
        // flag turns off lag-based pacing in onRend.
        delayUS = mParam.getInteger("video-delay", 100000);
        replay = mParam.getBoolean("key-is-replay", false);
    }

    public VideoRenderImpl(Surface surface, MediaPlayer.OnInfoListener infoListener,
                           MediaPlayer.OnPreparedListener onPreparedListener, MediaPlayer.OnErrorListener errorListener, boolean bRealPlay) {
        this(surface, infoListener, onPreparedListener, errorListener, bRealPlay, null);
    }

    private final long delayUS;


    @Override
    public synchronized void onRendStart(ByteBuffer buffer) {
        mWidth = buffer.getShort(12);
        mHeight = buffer.getShort(14);
        if (mMediaCodec != null) {
            throw new IllegalStateException("MediaCodec already inited!");
        }
        mFirstPresentationTimeUs = -1;
        mLastPresentationTimeUs = -1;

        // The local codec reaches the field only after start succeeds. On failure it is released,
        // the field stays null and onRend reports -1007.
        MediaCodec mMediaCodec = null;
        try {
            MediaFormat mediaFormat = null;
            // The first frame decides the codec. H.264 gets its SPS and PPS copied into csd-0 and
            // csd-1 when found. HEVC needs VPS, SPS and PPS together in csd-0 and fails without
            // them.
            if (!MediaPlayer.isH265(buffer)) {
                mediaFormat = MediaFormat.createVideoFormat(
                        "video/avc", mWidth, mHeight);
                mMediaCodec = MediaCodec.createDecoderByType("video/avc");
                mediaFormat.setInteger(MediaFormat.KEY_WIDTH, mWidth);
                mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, mHeight);
                if (mParam.getBoolean("push-blank-buffers-on-stop", false)) {
                    mediaFormat.setInteger(MediaFormat.KEY_PUSH_BLANK_BUFFERS_ON_STOP, 1);
                }
                mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
                byte[] xps = new byte[128];
                int[] xps_length = new int[]{xps.length};
                // getXPS treats its length argument as an end index into the array, so the scan
                // runs from the buffer's position to four bytes before remaining(). xps_length is
                // in/out: it passes the capacity 128 and receives the copied size.
                if (0 == getXPS(buffer.array(), buffer.position(), buffer.remaining(), xps, xps_length, TSSMG_CODEC_IF_H264_NALTYPE_SPS)) {
                    ByteBuffer t = ByteBuffer.allocate(xps_length[0]);
                    t.put(xps, 0, xps_length[0]);
                    // clear resets position to 0 with the limit at capacity, which equals the
                    // copied length, so the codec reads the whole parameter set.
                    t.clear();
                    mediaFormat.setByteBuffer("csd-0", t);
                }
                // Restores the capacity, because the SPS call overwrote xps_length with the SPS
                // size.
                xps_length[0] = xps.length;
                if (0 == getXPS(buffer.array(), buffer.position(), buffer.remaining(), xps, xps_length, TSSMG_CODEC_IF_H264_NALTYPE_PPS)) {
                    ByteBuffer t = ByteBuffer.allocate(xps_length[0]);
                    t.put(xps, 0, xps_length[0]);
                    t.clear();
                    mediaFormat.setByteBuffer("csd-1", t);
                }
            } else {
                mediaFormat = MediaFormat.createVideoFormat(
                        "video/hevc", mWidth, mHeight);
                mediaFormat.setInteger(MediaFormat.KEY_WIDTH, mWidth);
                mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, mHeight);
                if (mParam.getBoolean("push-blank-buffers-on-stop", false)) {
                    mediaFormat.setInteger(MediaFormat.KEY_PUSH_BLANK_BUFFERS_ON_STOP, 1);
                }
                mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
                // Scans from offset 40, past the frame header, with an end bound of remaining() -
                // 40 capped at 200, so only start codes beginning before index 196 are seen.
                byte[] xps = getvps_sps_pps(buffer.array(), 40, Math.min(buffer.remaining() - 40, 200));
                if (xps == null) {
                    throw new IOException("parse vps sps pps error...switch to swcodec");
                }
                ByteBuffer t = ByteBuffer.allocate(xps.length);
                t.put(xps);
                t.clear();
                mediaFormat.setByteBuffer("csd-0", t);
                mediaFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_HEVC);
                mMediaCodec = MediaCodec.createDecoderByType("video/hevc");
            }
            mMediaCodec.configure(mediaFormat, mSurface, null, 0);
            mMediaCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            mMediaCodec.start();
            this.mMediaCodec = mMediaCodec;
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
            if (mMediaCodec != null) {
                mMediaCodec.release();
            }
            mErrorListener.onError(null, -1007, -1);
        }
        // Fires even after a failure, so a listener sees preparation complete while onRend will
        // only report errors.
        if (mPreparedListener != null)
            mPreparedListener.onPrepared(null);
    }

    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    @Override
    public boolean onRend(ByteBuffer buffer, long ntptimeusec) throws InterruptedException {
        if (mMediaCodec == null) {
            mErrorListener.onError(null, -1007, -1);
            return false;
        }
        //check output
        int index = mMediaCodec.dequeueOutputBuffer(info, 1000);
        // Only a real buffer index gets past this check; the three status codes skip release and
        // pacing.
        if (index != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED && index != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED &&
                index != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (mFirstPresentationTimeUs == -1) {
                mFirstPresentationTimeUs = info.presentationTimeUs;
                // 3: video rendering start
                mInfoListener.onInfo(null, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            }
            if (mLastPresentationTimeUs == -1) {
                mLastPresentationTimeUs = info.presentationTimeUs;
            }
            // interval is the gap to the previous output frame, and lag is how far ntptimeusec is
            // past this frame's timestamp, both in µs; a negative lag is treated as zero.
            long interval = info.presentationTimeUs - mLastPresentationTimeUs;
            long lag = ntptimeusec - info.presentationTimeUs;
            if (lag < 0) {
                Log.e(TAG, String.format("see timestamp error!!! i'll fix the interval."));
                lag = 0;
            }
            mLastPresentationTimeUs = info.presentationTimeUs;
            // Worked case without replay or real-play: frames 40000 µs apart at speed 2 give
            // 20000, which the flat 0.8 mode turns into 16000 µs, a 16 ms sleep. A 2 s gap is
            // first cut to 100000 µs, speed 0 leaves the interval undivided, and zero or backward
            // gaps skip the sleep.
            if (interval > 0) {
                //过大断点，按照100ms sleep
                if (interval > 500 * 1000) {
                    interval = 100 * 1000;
                }
                long interval2 = interval;
                if (mSpeed != 0) {
                    interval2 = (long) (interval2 / mSpeed);
                }
                //如果非replay，则计算时间间隔的lag
                if (!replay) {
                    if (bFixVideoRender) {
                        interval2 = fixSleepTime(interval2, lag, delayUS);
                    } else {
                        interval2 *= 0.8;
                    }
                }
                // Real-play overrides every computed value with 1000 µs, a 1 ms sleep.
                if (bRealPlay) {
                    interval2 = 1000;
                }
                Thread.sleep(interval2 / 1000);
            }
            // Passing render = false while paused returns the buffer without drawing it, so
            // decoding continues and paused frames are discarded.
            mMediaCodec.releaseOutputBuffer(index, !bPause);
        }
        //check input
        if (buffer == null) {
            return false;
        }
        // Zero timeout: with no free input slot the frame is not queued and false is returned.
        index = mMediaCodec.dequeueInputBuffer(0);
        if (index < 0) {
            return false;
        }
        ByteBuffer byteBuffer = mMediaCodec.getInputBuffers()[index];
        byteBuffer.clear();
        long pts = uint2Long(buffer.getInt(4));
        // The payload starts after the 40-byte header; the pts at offset 4 is an unsigned ms
        // value, scaled to µs for the codec.
        ByteBuffer t = ByteBuffer.wrap(buffer.array(), 40, buffer.remaining() - 40);

        // A payload larger than the input slot is replaced by an empty buffer with the same
        // timestamp, so the frame is dropped while the call still returns true.
        if (t.remaining() > byteBuffer.remaining()) {
            mMediaCodec.queueInputBuffer(index, 0, 0, pts * 1000, 0);
        } else {
            byteBuffer.put(t);
            mMediaCodec.queueInputBuffer(index, 0, byteBuffer.position(), pts * 1000, 0);
        }
        return true;
    }

    @Override
    public synchronized void onRendStop() {
        if (mMediaCodec != null) {
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec = null;
        }
    }

    static final int TSSMG_CODEC_IF_H264_NALTYPE_SPS = 0x07;
    static final int TSSMG_CODEC_IF_H264_NALTYPE_PPS = 0x08;

    /**
     * Copies one parameter set, from the start code 00 00 01 whose next byte carries the requested
     * type up to the next 00 00 00, with a zero byte in front so the copy begins 00 00 00 01.
     * Returns -1 when no such start code exists, -2 when no end is found and -3 when the copy
     * would exceed pn[0]; otherwise 0, with pn[0] set to the copied size. E.g. a match at 50 and
     * an end at 70 copy 20 bytes plus the zero, giving 21.
     */
    private static int getXPS(byte[] buf, int offset, int length, byte[] xps, int[] pn, int type) {
        int len = length;
        int find = -1;
        int end = -1;
        int pos = offset;
        for (pos = offset; pos < len - 4; pos++) {
            if (buf[pos] == 0x00
                    && buf[pos + 1] == 0x00
                    && 0x01 == buf[pos + 2]
                    && type == (buf[pos + 3] & 0x0f)) {
                find = pos;
                break;
            }
        }

        if (-1 == find) {
            return -1;
        }

        // The end marker needs three zero bytes, as in the next NAL's four-byte start code or zero
        // padding; a three-byte start code alone does not end the copy.
        for (pos = find + 4; pos < len - 4; pos++) {
            if (buf[pos] == 0x00
                    && buf[pos + 1] == 0x00
                    && buf[pos + 2] == 0x00) {
                end = pos;
                break;
            }
        }

        if (-1 == end) {
            return -2;
        }
        len = end - find;

        if (len + 1 > pn[0]) {
            return -3;
        }
        xps[0] = 0x00;
        System.arraycopy(buf, find, xps, 1, len);
        pn[0] = len + 1;
        return 0;
    }

    private static final int NAL_VPS = 32;//VPS_NUT
    private static final int NAL_SPS = 33;//SPS_NUT
    private static final int NAL_PPS = 34;//PPS_NUT

    /**
     * 获取vps sps pps
     *
     * @param buf    数据包
     * @param offset 数据包中submit数据的偏移量
     * @param length 查找的结束位置
     * @return 从vps开始的参数集数据，失败返回null
     */
    private static byte[] getvps_sps_pps(byte[] buf, int offset, int length) {
        // Each search starts where the previous set began. Each start backs up one byte when
        // preceded by 0x00, so a four-byte start code is included. The do-while(false) runs once.
        int find_vps = -1;
        int find_sps = -1;
        int find_pps = -1;

        int end = length;

        int pos = offset;
        do {
            if (find_vps == -1) {//查找vps
                // The HEVC NAL type sits in bits 1 to 6 of the first header byte, hence the shift
                // and the 0x3f mask.
                for (pos = offset; pos < end - 4; pos++) {
                    if (buf[pos] == 0x00
                            && buf[pos + 1] == 0x00
                            && 0x01 == (buf[pos + 2])
                            && NAL_VPS == ((buf[pos + 3] >> 1) & 0x3f)) {
                        find_vps = pos - 1;
                        if (buf[find_vps] == 0x00) {
                            break;
                        }
                        find_vps = pos;
                        break;
                    }
                }
            }
            if (find_sps == -1 && find_vps != -1) {//查找sps
                for (pos = (find_vps); pos < end - 4; pos++) {
                    if (buf[pos] == 0x00
                            && buf[pos + 1] == 0x00
                            && 0x01 == (buf[pos + 2])
                            && NAL_SPS == ((buf[pos + 3] >> 1) & 0x3f)
                            ) {
                        find_sps = pos - 1;
                        if (buf[find_sps] == 0x00) {
                            break;
                        }
                        find_sps = pos;
                        break;
                    }
                }
            }
            if (find_pps == -1 && find_sps != -1) {//查找pps
                for (pos = (find_sps); pos < end - 4; pos++) {
                    if (buf[pos] == 0x00
                            && buf[pos + 1] == 0x00
                            && 0x01 == (buf[pos + 2])
                            && NAL_PPS == ((buf[pos + 3] >> 1) & 0x3f)
                            ) {
                        find_pps = pos - 1;
                        if (buf[find_pps] == 0x00) {
                            break;
                        }
                        find_pps = pos;
                        break;
                    }
                }
            }
        } while (false);

        if (find_vps == -1 || find_sps == -1 || find_pps == -1) {
            return null;
        }
        byte[] xps = null;
        // The copy ends at the first start code after the PPS, backing up over a leading zero.
        // E.g. with the VPS at 40 and a next start code at 120 preceded by a zero, 79 bytes are
        // copied from 40.
        for (pos = (find_pps + 4); pos < end - 4; pos++) {//查找PPS之后的起始码
            if (buf[pos] == 0x00
                    && buf[pos + 1] == 0x00
                    && 0x01 == (buf[pos + 2])) {
                if (buf[pos - 1] == 0x00) {
                    pos--;
                }
                break;
            }
        }
        // Without a start code after the PPS inside the bound, pos ends at end - 4 and null is
        // returned, so the parameter sets must be followed by more data within the scanned range.
        if ((pos < end - 4) && (pos >= find_vps)) {
            int size = pos - find_vps;
            xps = new byte[size];
            System.arraycopy(buf, find_vps, xps, 0, size);
        }
        return xps;
    }

    /**
     * Adds 2^32 to negative values so the int is read as unsigned: -1 becomes 4294967295.
     */
    private static long uint2Long(int a) {
        return a >= 0 ? a : ((long) Integer.MAX_VALUE) + 1 + ((long) Integer.MAX_VALUE) + 1 + a;
    }

}
