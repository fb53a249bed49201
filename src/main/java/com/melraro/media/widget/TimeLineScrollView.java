package com.melraro.media.widget;

/**
 * The earlier timeline; only its listener type is left, and nothing registers one.
 */
public class TimeLineScrollView {
    public interface TimeLineScrollChangeListener {
    }
}
