/*
 * Stand-in for ExoPlayer v1 (not served): the buffer allocator of a sample source.
 */
package com.google.android.exoplayer.upstream;

public interface Allocator {
}
