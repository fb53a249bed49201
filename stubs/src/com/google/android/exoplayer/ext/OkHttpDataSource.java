/*
 * Stand-in for the app's port of ExoPlayer v1's OkHttp data source to okhttp3 (not served): it
 * keeps the client, user agent and content-type filter it is given.
 */
package com.google.android.exoplayer.ext;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.util.Predicate;

import okhttp3.OkHttpClient;

public class OkHttpDataSource implements DataSource {
    private final OkHttpClient mClient;
    private final String mUserAgent;
    private final Predicate<String> mContentTypePredicate;

    public OkHttpDataSource(OkHttpClient client, String userAgent, Predicate<String> contentTypePredicate) {
        mClient = client;
        mUserAgent = userAgent;
        mContentTypePredicate = contentTypePredicate;
    }
}
