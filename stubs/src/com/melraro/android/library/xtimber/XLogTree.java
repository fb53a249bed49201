/*
 * Stand-in for the maker's xtimber library, which is not served: a Timber tree that logs to
 * Android's log, as Timber's DebugTree does.
 */
package com.melraro.android.library.xtimber;

import android.content.Context;

import timber.log.Timber;

public class XLogTree extends Timber.DebugTree {
    public static String XLOG_NAME_PREFIX = "";

    public XLogTree(Context context, boolean toConsole) {
    }
}
