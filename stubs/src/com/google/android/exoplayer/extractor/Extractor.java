/*
 * Stand-in for ExoPlayer v1 (not served): the type of a container extractor (the app passes none).
 */
package com.google.android.exoplayer.extractor;

public interface Extractor {
}
