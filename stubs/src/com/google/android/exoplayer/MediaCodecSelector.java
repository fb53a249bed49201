/*
 * Stand-in for ExoPlayer v1 (not served): picks the decoder for a MIME type.
 */
package com.google.android.exoplayer;

import java.util.List;

public interface MediaCodecSelector {
    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
        @Override
        public DecoderInfo getDecoderInfo(String mimeType, boolean requiresSecureDecoder)
                throws MediaCodecUtil.DecoderQueryException {
            List<DecoderInfo> infos = MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder);
            return infos.isEmpty() ? null : infos.get(0);
        }

        @Override
        public DecoderInfo getPassthroughDecoderInfo() throws MediaCodecUtil.DecoderQueryException {
            return MediaCodecUtil.getPassthroughDecoderInfo();
        }
    };

    DecoderInfo getDecoderInfo(String mimeType, boolean requiresSecureDecoder) throws MediaCodecUtil.DecoderQueryException;

    DecoderInfo getPassthroughDecoderInfo() throws MediaCodecUtil.DecoderQueryException;
}
