package com.melraro.va;

import com.melraro.media.StreamParam2;

/**
 * The parameters of one live stream, handed to VAHelper. The same typed map as StreamParam2, whose
 * keys it shares ("fixed-address", "fixed-port", "forbid-hw-on-video", ...).
 */
public class StreamParam extends StreamParam2 {
}
