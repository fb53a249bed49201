/*
 * Stand-in for the maker's SDK (com.melraro.common), which is not served: the readable text of an
 * error code. The texts are the app's table that TranslateFilter loads.
 */
package com.melraro.common;

import android.content.Context;

import com.melraro.android.mcu.common.TranslateFilter;

public class DisplayFilter {
    public static String translate(int code) {
        return TranslateFilter.translate(code);
    }

    public static String translate(Context context, int code) {
        return translate(code);
    }

    /** The text of the code put into format, e.g. "%s, tap to retry". */
    public static String translate(Context context, String format, int code) {
        return String.format(format, translate(code));
    }
}
