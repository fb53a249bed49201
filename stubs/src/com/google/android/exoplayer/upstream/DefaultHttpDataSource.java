/*
 * Stand-in for ExoPlayer v1 (not served): only its content-type filter, which turns away the
 * text answers of a pay wall.
 */
package com.google.android.exoplayer.upstream;

import android.text.TextUtils;

import com.google.android.exoplayer.util.Predicate;

public final class DefaultHttpDataSource {
    public static final Predicate<String> REJECT_PAYWALL_TYPES = contentType -> {
        String type = contentType == null ? null : contentType.toLowerCase();
        return !TextUtils.isEmpty(type) && (!type.contains("text") || type.contains("text/vtt"))
                && !type.contains("html") && !type.contains("xml");
    };

    private DefaultHttpDataSource() {
    }
}
