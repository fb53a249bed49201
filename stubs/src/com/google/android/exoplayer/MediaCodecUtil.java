/*
 * Stand-in for ExoPlayer v1 (not served): the platform's decoders for a MIME type, read from
 * MediaCodecList.
 */
package com.google.android.exoplayer;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class MediaCodecUtil {
    public static class DecoderQueryException extends IOException {
        public DecoderQueryException(String message) {
            super(message);
        }
    }

    private MediaCodecUtil() {
    }

    /**
     * The secure flag is ignored and nothing throws here; ExoPlayer v1 filters for secure decoders
     * when asked.
     */
    public static List<DecoderInfo> getDecoderInfos(String mimeType, boolean secure) throws DecoderQueryException {
        List<DecoderInfo> infos = new ArrayList<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    infos.add(new DecoderInfo(info.getName()));
                }
            }
        }
        return infos;
    }

    public static DecoderInfo getPassthroughDecoderInfo() {
        return new DecoderInfo("OMX.google.raw.decoder");
    }
}
