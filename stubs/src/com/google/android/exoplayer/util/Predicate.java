/*
 * Stand-in for ExoPlayer v1 (not served): a test on a value.
 */
package com.google.android.exoplayer.util;

public interface Predicate<T> {
    boolean evaluate(T input);
}
