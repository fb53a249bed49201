/*
 * Provides rate-limited debug logging and a file-writing helper. i() logs at most once per second
 * per caller line, keyed by the line number in the stack trace, and save() writes a byte array to
 * a path, appending or overwriting.
 */
package com.melraro.media.util;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SL {
    /**
     * Keys are line numbers only, so callers in different files on the same line share one entry.
     */
    private static Map<Integer, Long> sMap = new HashMap<>();

    public static boolean DEBUG = true;


    public static void i(String tag, String msg, Object... args) {
        if (DEBUG) {
            int lineNumber = 0;

            try {
                // Index 3 is taken as the caller of i(); if the lookup throws, the key stays 0.
                lineNumber = Thread.currentThread().getStackTrace()[3].getLineNumber();
            } catch (Exception ignored) {
            }

            long time = 0;
            Long t = sMap.get(lineNumber);
            if (t != null) {
                time = t;
                // A message from a line that logged less than 1000 ms ago is dropped, and its time
                // is not updated.
                if (System.currentTimeMillis() - time < 1000)
                    return;
            }

            Log.i(tag, String.format(msg, args));
            sMap.put(lineNumber, System.currentTimeMillis());
        }
    }

    /**
     * Synchronized so that concurrent writes cannot interleave. Failures are only printed, and the
     * stream is closed when it was opened.
     */
    public static synchronized void save(byte[] data, String path, boolean append) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path, append);
            out.write(data);
        } catch (final FileNotFoundException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
