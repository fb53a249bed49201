/*
 * Holds one static Handler shared process-wide; it stays null until some code assigns it.
 */
package com.melraro.android.tsmmap;

import android.os.Handler;

public class Global {
    public static Handler sHandler;//主线程handler
}
