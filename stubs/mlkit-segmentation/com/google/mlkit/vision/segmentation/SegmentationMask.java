/*
 * Stand-in for ML Kit selfie segmentation (com.google.mlkit:segmentation-selfie), which the Maven
 * registry does not serve. Only the members the app calls, with the same names; it is not the
 * ML model: it takes the mean colour of the frame's border as the background and rates each
 * pixel's foreground confidence by its colour distance from it. Built from the pom as a source
 * root (see README).
 */
package com.google.mlkit.vision.segmentation;

import java.nio.ByteBuffer;

/** Per-pixel foreground confidence (floats 0..1, row by row) of a segmented image. */
public final class SegmentationMask {
    private final ByteBuffer buffer;
    private final int width;
    private final int height;

    SegmentationMask(ByteBuffer buffer, int width, int height) {
        this.buffer = buffer;
        this.width = width;
        this.height = height;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
