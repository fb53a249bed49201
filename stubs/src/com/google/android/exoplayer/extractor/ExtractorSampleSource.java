/*
 * Stand-in for ExoPlayer v1 (not served): the sample source of a media file. It extracts no
 * samples; for a local MP4 file it reads the duration from the movie header ('moov'/'mvhd').
 */
package com.google.android.exoplayer.extractor;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Extracts no samples and ignores every argument but the URI, unlike ExoPlayer v1, which loads
 * through the data source and extractors; a duration is found only for file URIs, by walking MP4
 * boxes down to moov's mvhd, and is UNKNOWN_TIME otherwise.
 */
public final class ExtractorSampleSource implements SampleSource {
    private static final int MOOV = 0x6d6f6f76;
    private static final int MVHD = 0x6d766864;

    private final Uri mUri;

    public interface EventListener {
        void onLoadError(int sourceId, IOException e);
    }

    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize,
                                 Handler eventHandler, EventListener eventListener, int eventSourceId,
                                 Extractor... extractors) {
        mUri = uri;
    }

    @Override
    public long getDurationUs() {
        if (!"file".equals(mUri.getScheme())) {
            return ExoPlayer.UNKNOWN_TIME;
        }
        try (RandomAccessFile in = new RandomAccessFile(mUri.getPath(), "r")) {
            long pos = 0;
            long end = in.length();
            while (pos + 8 <= end) {
                in.seek(pos);
                long size = in.readInt() & 0xffffffffL;
                int type = in.readInt();
                int header = 8;
                if (size == 1) {
                    size = in.readLong();
                    header = 16;
                } else if (size == 0) {
                    size = end - pos;
                }
                if (size < header) {
                    break;
                }
                if (type == MOOV) {
                    end = pos + size;
                    pos += header;
                } else if (type == MVHD) {
                    int version = in.readUnsignedByte();
                    in.skipBytes(3 + (version == 1 ? 16 : 8));
                    long timescale = in.readInt() & 0xffffffffL;
                    long duration = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
                    return timescale == 0 ? ExoPlayer.UNKNOWN_TIME : duration * 1000000 / timescale;
                } else {
                    pos += size;
                }
            }
        } catch (IOException e) {
            return ExoPlayer.UNKNOWN_TIME;
        }
        return ExoPlayer.UNKNOWN_TIME;
    }
}
