/*
 * Plays a stream of encoded audio frames through an AudioTrack. onData copies each frame into a
 * pooled buffer and puts it on a bounded queue. doRender takes one frame per call from that queue,
 * decodes the part after its 12-byte header into the shared PCM array and writes the samples to
 * the track. Buffers then go back to the pool, so copies reuse memory. onDataStart must run first
 * because it creates the decoder; the track is built from the first frame, and onDataStop releases
 * both and empties the queues.
 */
package com.melraro.media.util.codec;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.EnvironmentalReverb;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;
import android.util.Log;

import com.melraro.media.util.SL;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioRenderImpl implements AudioRender {
    private static final String TAG = "AudioRenderImpl";
    private Object[] mAes = new Object[10];
    private boolean bPause;
    AudioDecoder mDecoder;
    /**
     * In/out length for the decoder: doRender sets it to the PCM capacity (1024) before each
     * decode, then writes that many samples from mPCM.
     */
    int[] mOutLen = new int[1];
    short[] mPCM = new short[1024];
    private AudioTrack mAudioTrack;

    private ArrayBlockingQueue<ByteBuffer> mFrameCache;
    private ArrayBlockingQueue<ByteBuffer> mAudioFrameQueue;

    private static final int FRAME_STORAGE_HEAD_LENGTH = 12;

    public static final int STORAGE_DATA_LENGTH = 12;
    /**
     * Audio stream type
     */
    private final int streamType;

    public AudioRenderImpl(int streamType, boolean lowDelay) {
        this.bPause = false;
        // Low-delay mode bounds both queues to 10 frames instead of 100, so onData blocks once 10
        // frames are pending rather than letting a backlog of up to 100 build.
        if (!lowDelay) {
            mFrameCache = new ArrayBlockingQueue<ByteBuffer>(100);
            mAudioFrameQueue = new ArrayBlockingQueue<ByteBuffer>(100);
        } else {
            mFrameCache = new ArrayBlockingQueue<ByteBuffer>(10);
            mAudioFrameQueue = new ArrayBlockingQueue<ByteBuffer>(10);
        }
        this.streamType = streamType;
    }

    @Override
    public void onDataStart(int sample_rate, int channel_count) {
        mDecoder = new AudioDecoder();
        mDecoder.create();

    }

    private void initAudioTrack(ByteBuffer buffer) {
        // The sample rate is a short at absolute offset 16 scaled by 100, so a stored 441 gives
        // 44100 Hz; the absolute read leaves the buffer's position unchanged.
        int sample_rate = buffer.getShort(16) * 100;
        int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int minBuffSize = AudioTrack.getMinBufferSize(sample_rate, channelConfig, audioFormat);

        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sample_rate, channelConfig, audioFormat, minBuffSize * 4,
                AudioTrack.MODE_STREAM);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int index = 0;
            try {
                EnvironmentalReverb environmentalReverb = new EnvironmentalReverb(0, mAudioTrack.getAudioSessionId());
                environmentalReverb.setEnabled(true);
                mAes[index++] = environmentalReverb;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                LoudnessEnhancer loudnessEnhancer = new LoudnessEnhancer(mAudioTrack.getAudioSessionId());
                loudnessEnhancer.setEnabled(true);
                mAes[index++] = loudnessEnhancer;
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
        mAudioTrack.setStereoVolume(1.0f, 1.0f);
        mAudioTrack.play();
    }

    @Override
    public void onData(ByteBuffer buffer) {
        // While paused, incoming frames are dropped rather than queued; frames already queued
        // still reach doRender.
        if (bPause) {
            return;
        }
        if (mAudioTrack == null) {
            initAudioTrack(buffer);
        }

        ByteBuffer buffer_storage = mFrameCache.poll();

        // A pooled buffer is reused only if it can hold the frame, e.g. a pooled 512-byte buffer
        // cannot take a 600-byte frame, so a new 600-byte one is allocated.
        if (buffer_storage == null || buffer_storage.capacity() < buffer.remaining())
            buffer_storage = ByteBuffer.allocate(buffer.remaining());

        try {
            buffer_storage.clear();
            buffer_storage.put(buffer);
            buffer.flip();
            buffer_storage.flip();
            mAudioFrameQueue.put(buffer_storage);
        } catch (InterruptedException e) {
            Log.d(TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    public void doRender() throws InterruptedException {
        ByteBuffer buffer = mAudioFrameQueue.poll(20, TimeUnit.MILLISECONDS);
        if (buffer != null) {
            mOutLen[0] = mPCM.length;
            buffer.get(24);
            // Decodes straight from the backing array that ByteBuffer.allocate provides, skipping
            // the 12-byte header. PCM is written only when decode returns 0, but the buffer goes
            // back to the pool either way.
            if (mDecoder.decode(buffer.array(), FRAME_STORAGE_HEAD_LENGTH, buffer.remaining() - FRAME_STORAGE_HEAD_LENGTH,
                    mPCM, 0, mOutLen) == 0) {
                mAudioTrack.write(mPCM, 0, mOutLen[0]);
            }
            mFrameCache.put(buffer);
        } else {
            SL.i(TAG, String.format("more than 20ms there is no audio buffer!"));
        }
    }

    @Override
    public void onDataStop() {
        if (mDecoder != null) {
            mDecoder.close();
        }
        if (mAudioTrack != null) {
            mAudioTrack.flush();
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
        mFrameCache.clear();
        mAudioFrameQueue.clear();
    }

    @Override
    public void play() {
        bPause = false;
    }

    @Override
    public void pause() {
        bPause = true;
    }
}
