package com.melraro.va;

import java.nio.ByteBuffer;

/**
 * Receives each frame of a stream as the engine gets it: a 40-byte little-endian header (time in
 * ms at 4, key frame flag at 8, width at 12, height at 14, codec at 28) followed by the data.
 */
public interface TSDataCallback {
    void onTSData(ByteBuffer frame);
}
