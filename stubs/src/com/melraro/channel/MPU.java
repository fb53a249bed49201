/*
 * Stand-in for the maker's client SDK: start and end of the channel layer. It keeps the open
 * channels so that cleanUp can close them.
 */
package com.melraro.channel;

import java.util.ArrayList;
import java.util.List;

public class MPU {
    static final List<MC> sChannels = new ArrayList<>();

    public static synchronized void startUp() {
    }

    public static synchronized void cleanUp() {
        for (MC mc : new ArrayList<>(sChannels)) {
            mc.close();
        }
        sChannels.clear();
    }
}
