/*
 * Stand-in for ExoPlayer v1 (not served): the type of a DRM session manager (the app passes none).
 */
package com.google.android.exoplayer.drm;

public interface DrmSessionManager {
}
