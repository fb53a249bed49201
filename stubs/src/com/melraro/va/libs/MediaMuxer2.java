/*
 * Stand-in for the native MP4 muxer of the media engine (com.melraro.va.libs.MediaMuxer2, JNI):
 * it writes a plain MP4 file of the video track (ftyp, mdat with the frames as length-prefixed
 * NAL units, moov with the sample tables and the codec data from csd); audio is not written.
 */
package com.melraro.va.libs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class MediaMuxer2 {
    private static final int HEADER = 32;
    private RandomAccessFile mFile;
    private int mCodec;
    private int mWidth;
    private int mHeight;
    private final List<byte[]> mParameterSets = new ArrayList<>();
    private final List<Integer> mSizes = new ArrayList<>();
    private final List<Long> mTimes = new ArrayList<>();
    private final List<Integer> mKeys = new ArrayList<>();

    /** codec 0 = H.264, 1 = H.265; a sampleRate of 0 means no audio. 0 on success. */
    public int create(String path, int codec, int width, int height, byte[] csd, int sampleRate, int channelCount) {
        try {
            mFile = new RandomAccessFile(path, "rw");
            mFile.setLength(0);
            // ftyp, then the header of mdat, whose size is written on close
            mFile.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                    'i', 's', 'o', 'm', 'a', 'v', 'c', '1', 0, 0, 0, 8, 'm', 'd', 'a', 't'});
        } catch (IOException e) {
            close();
            return -3;
        }
        mCodec = codec;
        mWidth = width;
        mHeight = height;
        for (int[] nal : nals(csd, 0, csd.length)) {
            byte[] ps = new byte[nal[1]];
            System.arraycopy(csd, nal[0], ps, 0, nal[1]);
            mParameterSets.add(ps);
        }
        return 0;
    }

    /** The NAL units of Annex-B data, as {offset, length} without their start codes. */
    static List<int[]> nals(byte[] data, int offset, int length) {
        List<int[]> out = new ArrayList<>();
        int end = offset + length;
        int start = -1;
        for (int i = offset; i + 2 < end; i++) {
            if (data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1) {
                if (start >= 0) {
                    int e = data[i - 1] == 0 ? i - 1 : i;
                    out.add(new int[]{start, e - start});
                }
                start = i + 3;
                i += 2;
            }
        }
        if (start >= 0 && start < end) {
            out.add(new int[]{start, end - start});
        }
        return out;
    }

    /** Writes a video frame (track 0, Annex-B); other tracks are left out. */
    public int writeFrame(int track, byte[] data, int offset, int length, long ptsMillis) {
        if (mFile == null) {
            return -1;
        }
        if (track != 0) {
            return 0;
        }
        try {
            int size = 0;
            boolean key = false;
            for (int[] nal : nals(data, offset, length)) {
                int type = mCodec == 0 ? data[nal[0]] & 0x1f : (data[nal[0]] >> 1) & 0x3f;
                if (mCodec == 0 ? type == 7 || type == 8 || type == 9 : type >= 32 && type <= 35) {
                    continue;
                }
                key |= mCodec == 0 ? type == 5 : type >= 16 && type <= 21;
                mFile.writeInt(nal[1]);
                mFile.write(data, nal[0], nal[1]);
                size += 4 + nal[1];
            }
            mSizes.add(size);
            mTimes.add(ptsMillis);
            if (key) {
                mKeys.add(mSizes.size());
            }
            return 0;
        } catch (IOException e) {
            return -3;
        }
    }

    public void close() {
        if (mFile == null) {
            return;
        }
        try {
            long moov = mFile.getFilePointer();
            mFile.seek(24);
            mFile.writeInt((int) (moov - 24));
            mFile.seek(moov);
            mFile.write(moov());
            mFile.close();
        } catch (IOException ignored) {
        }
        mFile = null;
    }

    private long duration() {
        int n = mTimes.size();
        return n < 2 ? 0 : mTimes.get(n - 1) - mTimes.get(0) + (mTimes.get(n - 1) - mTimes.get(0)) / (n - 1);
    }

    private byte[] moov() throws IOException {
        long duration = duration();
        int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        Box mvhd = new Box("mvhd").i(0).i(0).i(0).i(1000).i((int) duration).i(0x10000).s(0x100).s(0).i(0).i(0);
        for (int m : matrix) {
            mvhd.i(m);
        }
        mvhd.zero(24).i(2);
        Box tkhd = new Box("tkhd").i(3).i(0).i(0).i(1).i(0).i((int) duration).i(0).i(0).s(0).s(0).s(0).s(0);
        for (int m : matrix) {
            tkhd.i(m);
        }
        tkhd.i(mWidth << 16).i(mHeight << 16);
        Box mdhd = new Box("mdhd").i(0).i(0).i(0).i(1000).i((int) duration).s(0x55c4).s(0);
        Box hdlr = new Box("hdlr").i(0).i(0).bytes("vide".getBytes()).zero(12).bytes("VideoHandler\0".getBytes());
        Box vmhd = new Box("vmhd").i(1).zero(8);
        Box dinf = new Box("dinf").box(new Box("dref").i(0).i(1).box(new Box("url ").i(1)));
        Box stbl = new Box("stbl").box(new Box("stsd").i(0).i(1).box(sampleEntry()));
        Box stts = new Box("stts").i(0).i(mTimes.size());
        for (int i = 0; i < mTimes.size(); i++) {
            long next = i + 1 < mTimes.size() ? mTimes.get(i + 1) : mTimes.get(i) + duration / Math.max(1, mTimes.size() - 1);
            stts.i(1).i((int) Math.max(0, next - mTimes.get(i)));
        }
        Box stss = new Box("stss").i(0).i(mKeys.size());
        for (int k : mKeys) {
            stss.i(k);
        }
        Box stsz = new Box("stsz").i(0).i(0).i(mSizes.size());
        for (int s : mSizes) {
            stsz.i(s);
        }
        stbl.box(stts).box(stss).box(new Box("stsc").i(0).i(1).i(1).i(mSizes.size()).i(1)).box(stsz)
                .box(new Box("stco").i(0).i(1).i(HEADER));
        Box minf = new Box("minf").box(vmhd).box(dinf).box(stbl);
        Box trak = new Box("trak").box(tkhd).box(new Box("mdia").box(mdhd).box(hdlr).box(minf));
        return new Box("moov").box(mvhd).box(trak).toBytes();
    }

    private Box sampleEntry() throws IOException {
        Box entry = new Box(mCodec == 0 ? "avc1" : "hvc1").zero(6).s(1).zero(16).s(mWidth).s(mHeight)
                .i(0x480000).i(0x480000).i(0).s(1).zero(32).s(0x18).s(-1);
        if (mCodec == 0 && mParameterSets.size() >= 2) {
            byte[] sps = mParameterSets.get(0);
            Box avcc = new Box("avcC").bytes(new byte[]{1, sps[1], sps[2], sps[3], (byte) 0xff, (byte) 0xe1})
                    .s(sps.length).bytes(sps).bytes(new byte[]{1});
            byte[] pps = mParameterSets.get(1);
            entry.box(avcc.s(pps.length).bytes(pps));
        }
        return entry;
    }

    /** An MP4 box being written: its type, then its fields and boxes. */
    private static class Box {
        private final ByteArrayOutputStream mBytes = new ByteArrayOutputStream();
        private final DataOutputStream mOut = new DataOutputStream(mBytes);
        private final String mType;

        Box(String type) {
            mType = type;
        }

        Box i(int v) throws IOException {
            mOut.writeInt(v);
            return this;
        }

        Box s(int v) throws IOException {
            mOut.writeShort(v);
            return this;
        }

        Box zero(int n) throws IOException {
            mOut.write(new byte[n]);
            return this;
        }

        Box bytes(byte[] b) throws IOException {
            mOut.write(b);
            return this;
        }

        Box box(Box b) throws IOException {
            mOut.write(b.toBytes());
            return this;
        }

        byte[] toBytes() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.writeInt(8 + mBytes.size());
            d.writeBytes(mType);
            d.write(mBytes.toByteArray());
            return out.toByteArray();
        }
    }
}
