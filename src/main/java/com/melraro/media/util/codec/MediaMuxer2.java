/*
 * Declares native muxing calls implemented in the two libraries loaded when the class is first
 * used; a load failure surfaces as UnsatisfiedLinkError then. The ctx field is never touched from
 * Java.
 */
package com.melraro.media.util.codec;

public class MediaMuxer2 {
    static {
        System.loadLibrary("proffmpeg");
        System.loadLibrary("TSVideoDecoder");
    }

    private long ctx;
    public static final int VIDEO_CODEC_TYPE_H264 = 0x00;
    public static final int VIDEO_CODEC_TYPE_H265 = 0x01;

    public static final int AVMEDIA_TYPE_VIDEO = 0;
    public static final int AVMEDIA_TYPE_AUDIO = 1;

    public native int create(String url, int width, int height, int video_codec, byte[] video_extra_data,
                             int video_extra_data_len, int sample_rate);

    public native int writeFrame(int stream_index, byte[] buf, int offset, int roffset, long pts);

    public native void close();
}
