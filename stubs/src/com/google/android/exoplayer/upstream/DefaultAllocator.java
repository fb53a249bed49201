/*
 * Stand-in for ExoPlayer v1 (not served): an allocator of buffers of one size.
 */
package com.google.android.exoplayer.upstream;

public final class DefaultAllocator implements Allocator {
    private final int mIndividualAllocationSize;

    public DefaultAllocator(int individualAllocationSize) {
        mIndividualAllocationSize = individualAllocationSize;
    }
}
