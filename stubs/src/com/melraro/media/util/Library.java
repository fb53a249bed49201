/*
 * Stand-in for the native media engine's loader (com.melraro.media.util.Library): the engine
 * behind System.loadLibrary is stood in for in Java, so starting it only records its state.
 */
package com.melraro.media.util;

public class Library {
    private final boolean mDebug;
    private boolean mStarted;

    public Library(boolean debug) {
        mDebug = debug;
    }

    public void startup() {
        mStarted = true;
    }
}
