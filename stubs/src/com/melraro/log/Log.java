/*
 * Stand-in for the maker's logging (com.melraro.log), which is not served: a debug switch and a
 * replaceable printer that the SDK writes its log lines to.
 */
package com.melraro.log;

public class Log {
    public static boolean DEBUG = false;
    public static LogPrinter P = new LogPrinter("MCU");

    public static class LogPrinter {
        protected final String mTag;

        public LogPrinter(String tag) {
            mTag = tag;
        }

        public void println(String text) {
            android.util.Log.i(mTag, text);
        }

        public void println(Throwable e) {
            android.util.Log.e(mTag, android.util.Log.getStackTraceString(e));
        }
    }
}
