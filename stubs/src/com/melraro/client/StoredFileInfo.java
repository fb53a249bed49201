/*
 * Stand-in for the maker's client SDK: a file stored on a device or the platform (a recording),
 * as the live engine plays it back.
 */
package com.melraro.client;

public class StoredFileInfo {
    /** The speed the playback is asked to run at (1 = normal). */
    public float mRequestPlaySpeed = 1;
}
