package com.melraro.va;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Records the frames of a live stream (see TSDataCallback for their form) into path.mp4, path.1.mp4,
 * ... through TSMuxer. Recording starts at the first key frame, whose parameter sets (SPS/PPS, or
 * VPS/SPS/PPS for H.265) become the track's csd. cleanup() ends every recording still open.
 */
public class Mp4Recorder implements TSDataCallback {
    private static final long SEGMENT_MILLIS = 10 * 60 * 1000;
    private static final int HEADER = 40;
    private static final Set<Mp4Recorder> sOpen = new HashSet<>();

    private final TSMuxer mMuxer;
    private boolean mTrackAdded;

    public Mp4Recorder(String path, boolean audio) {
        mMuxer = new TSMuxer(path, SEGMENT_MILLIS, audio);
        synchronized (sOpen) {
            sOpen.add(this);
        }
    }

    @Override
    public synchronized void onTSData(ByteBuffer frame) {
        frame.order(ByteOrder.LITTLE_ENDIAN);
        boolean key = frame.get(8) == 1;
        int size = frame.limit() - HEADER;
        if (size <= 0 || !(mTrackAdded || key)) {
            return;
        }
        if (!mTrackAdded) {
            boolean h265 = frame.get(28) == 6 || frame.get(28) == 7;
            MediaFormat format = MediaFormat.createVideoFormat(h265 ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC,
                    frame.getShort(12), frame.getShort(14));
            format.setByteBuffer("csd-0", ByteBuffer.wrap(parameterSets(frame, h265)));
            mMuxer.addTrack(format, true);
            mTrackAdded = true;
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(HEADER, size, (frame.getInt(4) & 0xffffffffL) * 1000, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        mMuxer.pumpVideoStream(frame, info);
    }

    /** The leading parameter-set NAL units of an Annex-B key frame, start codes included. */
    private static byte[] parameterSets(ByteBuffer frame, boolean h265) {
        int end = frame.limit();
        for (int i = HEADER; i + 3 < frame.limit(); i++) {
            if (frame.get(i) == 0 && frame.get(i + 1) == 0 && frame.get(i + 2) == 1) {
                int type = h265 ? (frame.get(i + 3) >> 1) & 0x3f : frame.get(i + 3) & 0x1f;
                if (h265 ? type < 32 || type > 34 : type != 7 && type != 8) {
                    end = i > HEADER && frame.get(i - 1) == 0 ? i - 1 : i;
                    break;
                }
            }
        }
        byte[] csd = new byte[end - HEADER];
        ByteBuffer data = frame.duplicate();
        data.position(HEADER);
        data.get(csd);
        return csd;
    }

    public void close() {
        synchronized (sOpen) {
            sOpen.remove(this);
        }
        mMuxer.release();
    }

    /** Ends every recording that is still open (the application is terminating). */
    public static void cleanup() {
        ArrayList<Mp4Recorder> open;
        synchronized (sOpen) {
            open = new ArrayList<>(sOpen);
        }
        for (Mp4Recorder recorder : open) {
            recorder.close();
        }
    }
}
