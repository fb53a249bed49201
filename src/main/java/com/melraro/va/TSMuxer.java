/*
 * Writes encoded video frames into a series of segment files through MediaMuxer2, starting a new
 * file at the first key frame after each durationMillis. addTrack stores the track formats and
 * opens a muxer once the needed ones are known. pumpVideoStream is the per-frame entry: it waits
 * for audio, drops frames until a key frame, writes, and rolls over segments. While audio is
 * expected but undecided, frames from the first key frame are held in outputBufferCache and
 * flushed ahead of the next written frame. The bytes from csd-0 and csd-1 are kept in video_meta
 * so key frames that repeat them can be trimmed before writing.
 */
package com.melraro.va;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.melraro.va.libs.MediaMuxer2;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class TSMuxer {
    public static final boolean VERBOSE = true;
    private static final String TAG = "TSMuxer";
    private final String mFilePath;
    private final long durationMillis;
    protected final boolean enableAudio;
    protected MediaMuxer2 mMuxer;
    /**
     * Tri-state: null while undecided, true once an audio format arrives through addTrack, and
     * false after pumpVideoStream stops waiting; it stays null when audio is disabled.
     */
    protected Boolean hasAudio;
    /**
     * Segment number: the first file has no suffix, and later ones get ".1", ".2" and so on before
     * ".mp4".
     */
    private int index = 0;
    /**
     * Set once from elapsedRealtime on the first frame and never reset, so the audio wait only
     * happens at the start.
     */
    private long mFirstFrameMillis = 0;
    /**
     * Start of the current segment's clock; 0 means no key frame yet, and rollover clears it so
     * the next key frame stamps it again.
     */
    private long mFirstKeyFrameMillis;
    private MediaFormat mVideoFormat = null;
    private MediaFormat mAudioFormat = null;
    /**
     * Combined length of csd-0 and csd-1 as copied into video_meta; both must fit in its 512
     * bytes, because arraycopy throws beyond that.
     */
    private int mExtraLen;
    final byte[] video_meta = new byte[512];

    /**
     * 需要缓存的视频帧信息
     */
    private List<CachedVideoFrame> outputBufferCache = new ArrayList<>();
    /**
     * 是否已开始缓存数据
     */
    private boolean cacheStarted = false;

    class CachedVideoFrame {

        final ByteBuffer buffer;
        final MediaCodec.BufferInfo info;

        /**
         * The offsets in info stay valid because the copy keeps each byte at its original index;
         * info itself is stored as given.
         */
        public CachedVideoFrame(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            // 此处buffer缓存会被后续数据修改,需要进行深复制
            this.buffer = cloneByteBuffer(buffer);
            this.info = info;
        }
    }

    public TSMuxer(String path, long duration, boolean hasAudio) {
        mFilePath = path;
        durationMillis = duration;
        enableAudio = hasAudio;
    }

    /**
     * A video format replaces the stored one, and an audio format also marks hasAudio true; audio
     * is dropped entirely when enableAudio is false.
     */
    public synchronized void addTrack(MediaFormat format, boolean isVideo) {
        if (!isVideo && !enableAudio) {//不需要音频轨的时候音频轨直接忽略
            return;
        }
        if (isVideo) {
            mVideoFormat = format;
        } else {
            mAudioFormat = format;
            hasAudio = true;
        }

        // The muxer is built only while none runs, once the video format is known and, when audio
        // is enabled, hasAudio has been decided. Audio arriving later goes into the next segment.
        if (mMuxer != null) {
            return;
        }
        if (enableAudio) {
            if (mVideoFormat != null) {
                if (hasAudio == null) {
                    Timber.w("add track called.audio not gotten.ignore");
                } else {
                    if (hasAudio) {
                        if (mAudioFormat != null) {
                            Timber.i("create muxer with audio and video");
                            mMuxer = createMuxer2();
                        } else {
                            Timber.e("hasAudio true,mAudioFormat should not null!!");
                        }
                    } else {
                        // Only reached with hasAudio false, which is set when the audio wait in
                        // pumpVideoStream times out.
                        if (!hasAudio) {
                            Timber.i("create muxer with video");
                            mMuxer = createMuxer2();
                        }
                    }
                }
            }
        } else if (mVideoFormat != null) {
            Timber.i("create muxer with video");
            mMuxer = createMuxer2();
        } else {
            Timber.w("add track called.mVideoFormat null.ignore");
        }
    }

    public synchronized void pumpVideoStream(ByteBuffer data, MediaCodec.BufferInfo info) {
        if (mFirstFrameMillis == 0) {
            mFirstFrameMillis = SystemClock.elapsedRealtime();
            Timber.i("firstFrame set to %d", mFirstFrameMillis);
        }
        if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == MediaCodec.BUFFER_FLAG_KEY_FRAME && mFirstKeyFrameMillis == 0) {
            mFirstKeyFrameMillis = SystemClock.elapsedRealtime();
            Timber.i("firstKeyFrame set to %d", mFirstKeyFrameMillis);
        }
        if (enableAudio && hasAudio == null) {//如果需要音轨,没拿到音轨信息时,需要先缓存视频参数
            // Example: with durationMillis 500 the wait is 500 ms, and with 60000 it is capped at
            // 1000 ms.
            long wait = Math.min(durationMillis, 1000);
            if (SystemClock.elapsedRealtime() - mFirstFrameMillis < wait) {    //wait audio 1 second,
                // 小于最大等待时间,继续缓存视频数据
                tryCacheVideo(data, info);
                return;
            } else {//大于最大等待时间,放弃等待音轨
                // A later audio addTrack can still turn this back to true, and that takes effect
                // from the next segment.
                hasAudio = false;
                writeLog("pumpVideoStream too long to wait audio stream.so ignore audio.");
                if (mVideoFormat != null) {
                    // Below Jelly Bean no muxer is built, so the null check below drops every
                    // frame.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mMuxer = createMuxer2();
                    }
                } else {
                    Timber.e("pumpVideoStream but VideoFormat is null");
                }
            }
        }
        if (mMuxer == null) {
            Timber.e("pumpVideoStream but mMuxer is null");
            return;
        }

        if (mFirstKeyFrameMillis == 0) {
            writeLog("pumpVideoStream waiting key frame...");
            if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                writeLog("key frame!");
                mFirstKeyFrameMillis = SystemClock.elapsedRealtime();
            }
            if (mFirstKeyFrameMillis == 0) {
                return;
            }
        }

        WriteVideoStream(data, info);
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            Log.i(TAG, "BUFFER_FLAG_END_OF_STREAM received");
        }

        // Example: with durationMillis 60000 and the first key frame at 10000 ms, frames go to the
        // current file until a key frame arrives at or after 70000 ms.
        long elapsed = (SystemClock.elapsedRealtime() - mFirstKeyFrameMillis);
        if (elapsed >= durationMillis && (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
            // Clearing the clock lets the recursive call stamp it with this same key frame, so
            // elapsed is near zero there and the recursion stops.
            mFirstKeyFrameMillis = 0;
            Log.i(TAG, "record file reach expiration.create new file:" + index);
            writeLog("record file reach expiration.create new file:" + index);
            //release old muxer
            mMuxer.close();
            mMuxer = null;
            addTrack(mVideoFormat, true);
            if (enableAudio && hasAudio) {
                addTrack(mAudioFormat, false);
            }
            // The key frame was already written to the old file above; this writes it again as the
            // first frame of the new file.
            pumpVideoStream(data, info);

        }
    }

    /**
     * 缓存视频数据
     *
     * @param data 视频数据
     * @param info 视频数据信息
     */
    private void tryCacheVideo(ByteBuffer data, MediaCodec.BufferInfo info) {
        // Frames before the first key frame are not cached, since a file cannot start on them;
        // later key frames are simply appended.
        if (!cacheStarted && (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
            Timber.i("还没等到声音,关键帧来了。。");
            //获取到了关键帧,可以开始缓存数据
            cacheStarted = true;
            //如果已有旧缓存数据,需要先清空
            outputBufferCache.clear();
            outputBufferCache.add(new CachedVideoFrame(data, info));
        } else {
            if (cacheStarted) {
                outputBufferCache.add(new CachedVideoFrame(data, info));
            }
        }
    }

    /**
     * 真实的混合器写入方法,写入时先把缓存写入,再写当前数据
     *
     * @param data 视频数据
     * @param info 数据信息
     */
    public void WriteVideoStream(ByteBuffer data, MediaCodec.BufferInfo info) {
        // Cached frames are written in arrival order ahead of the current frame, and clearing
        // cacheStarted makes tryCacheVideo start over at a key frame.
        if (cacheStarted) {
            //已开始缓存,先把缓存写入
            Timber.i("write cache and cache size %d", outputBufferCache.size());
            for (CachedVideoFrame cachedVideoFrame : outputBufferCache) {
                writeVideoFrameImp(cachedVideoFrame.buffer, cachedVideoFrame.info);
            }
            cacheStarted = false;
            outputBufferCache.clear();
        }
        writeVideoFrameImp(data, info);
    }

    private void writeVideoFrameImp(ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo) {
        // Config buffers are skipped because createMuxer2 already hands the csd bytes to the
        // muxer.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            // codec config buffers are not written
        } else if (bufferInfo.size != 0) {
            if (mVideoFormat == null) {
                throw new InvalidParameterException("muxer hasn't started");
            }
            byte[] data = new byte[bufferInfo.size];
            encodedData.clear();
            encodedData.position(bufferInfo.offset);
            encodedData.limit(bufferInfo.offset + bufferInfo.size);
            encodedData.get(data);
            // Restores the caller's offset window after the copy, so the buffer reads the same as
            // before.
            encodedData.clear();
            encodedData.position(bufferInfo.offset);
            encodedData.limit(bufferInfo.offset + bufferInfo.size);
            int off = 0;

            // 关键帧若以 csd 数据开头,则跳过这部分
            boolean isKey = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
            // A key frame is trimmed only if its first mExtraLen bytes equal video_meta; otherwise
            // it is written whole.
            if (isKey) {
                for (int i = 0; i < mExtraLen && i < data.length; i++) {
                    if (i >= video_meta.length) {
                        break;
                    }
                    if (video_meta[i] != data[i]) {
                        isKey = false;
                        break;
                    }
                }
            }

            // Example: a 20-byte csd-0 and an 8-byte csd-1 give mExtraLen 28, so a 1000-byte key
            // frame starting with those bytes is written from offset 28 with length 972.
            off = isKey ? mExtraLen : off;
            int len = isKey ? bufferInfo.size - mExtraLen : bufferInfo.size;
            // Track 0 receives the video, and the time is converted from microseconds to
            // milliseconds, so 1500000 becomes 1500.
            int nRet = mMuxer.writeFrame(0, data, off, len, bufferInfo.presentationTimeUs / 1000L);
            if (nRet != 0) {
                Log.w(TAG, String.format("WriteFrame result error:%d", nRet));
            }
        }
    }

    /**
     * 复制 ByteBuffer 内容
     */
    public ByteBuffer cloneByteBuffer(ByteBuffer original) {
        // 创建与原始 Buffer 容量相同的新 Buffer
        ByteBuffer clone = ByteBuffer.allocate(original.capacity());
        // 重置原始 Buffer 的 position 为 0
        original.rewind(); // 等同于 flip() 但不修改 limit
        // 将数据复制到新 Buffer
        clone.put(original);
        // 再次将原始 Buffer 的 position 重置为 0
        original.rewind();
        // The clone has the same capacity, and its limit equals the original's limit, so absolute
        // indices match; the original is left at position 0, not at its former position.
        clone.flip(); // 为新 Buffer 准备数据（重置 position=0，limit=数据长度）
        return clone;
    }

    /**
     * Cached frames that were not yet written are discarded together with the muxer; calling again
     * after release does nothing.
     */
    public synchronized void release() {
        if (mMuxer != null) {
            writeLog("release muxer");
            // 清理缓存
            outputBufferCache.clear();
            mMuxer.close();
            mMuxer = null;
        }
    }

    private MediaMuxer2 createMuxer2() {
        // Codec id 1 is used for HEVC and 0 for any other mime type.
        boolean useH265 = TextUtils.equals(mVideoFormat.getString(MediaFormat.KEY_MIME), MediaFormat.MIMETYPE_VIDEO_HEVC);
        // The format must carry csd-0; csd-1 is optional and is treated as empty when it is
        // absent.
        ByteBuffer codeC_0 = mVideoFormat.getByteBuffer("csd-0");
        ByteBuffer codeC_1 = mVideoFormat.getByteBuffer("csd-1");
        if (codeC_1 == null) codeC_1 = ByteBuffer.allocate(0);
        byte[] data = new byte[codeC_0.capacity() + codeC_1.capacity()];
        // clear() resets position, so each buffer is read from index 0 for its whole capacity,
        // regardless of earlier reads.
        codeC_0.clear();
        codeC_1.clear();
        codeC_0.get(data, 0, codeC_0.capacity());
        codeC_1.get(data, codeC_0.capacity(), codeC_1.capacity());
        mExtraLen = data.length;
        System.arraycopy(data, 0, video_meta, 0, mExtraLen);


        MediaMuxer2 mediaMuxer = new MediaMuxer2();
        // Example: with path "rec", index 0 gives "rec.mp4" and index 1 gives "rec.1.mp4".
        String pathName = this.mFilePath + (index == 0 ? "" : "." + index) + ".mp4";
        this.index++;//分段文件序号

        Timber.i("create muxer(%s,%s,%s)", pathName, mVideoFormat, mAudioFormat);
        // The sample rate and channel count are taken from mAudioFormat only when hasAudio is
        // TRUE; a false or null hasAudio passes 0 for both.
        int nRet = mediaMuxer.create(pathName, (useH265 ? 1 : 0)//0:H264   1:H265
                , mVideoFormat.getInteger(MediaFormat.KEY_WIDTH)
                , mVideoFormat.getInteger(MediaFormat.KEY_HEIGHT)
                , data
                , Boolean.TRUE.equals(hasAudio) ? mAudioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 0
                , Boolean.TRUE.equals(hasAudio) ? mAudioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 0);
        // A failed create is only logged; the muxer is still returned and used.
        if (nRet != 0) {
            Log.e(TAG, "create Muxer2 error:" + nRet);
        }

        return mediaMuxer;
    }

    /**
     * Writes the whole array to path, either appending or truncating; errors are printed and
     * swallowed, and the stream is closed in finally.
     */
    private static void save(byte[] data, String path, boolean append) {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(path, append);
            outputStream.write(data);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Logs only when com.melraro.log.Log.DEBUG is set, applying args with String.format before
     * handing the text to Timber.
     */
    protected void writeLog(String format, Object... args) {
        if (com.melraro.log.Log.DEBUG) {
            Timber.i(String.format(format, args));
        }
    }
}
