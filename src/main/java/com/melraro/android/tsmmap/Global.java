package com.melraro.android.tsmmap;

import android.os.Handler;

public class Global {
    /**
     * Static field, so it stays null until some code assigns it.
     */
    public static android.os.Handler sHandler;//主线程handler
}
