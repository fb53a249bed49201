/*
 * Stand-in for ExoPlayer v1 (not served): a data source for file, asset, content and http URIs.
 */
package com.google.android.exoplayer.upstream;

import android.content.Context;

public final class DefaultUriDataSource implements DataSource {
    private final Context mContext;
    private final String mUserAgent;

    public DefaultUriDataSource(Context context, String userAgent) {
        mContext = context;
        mUserAgent = userAgent;
    }
}
