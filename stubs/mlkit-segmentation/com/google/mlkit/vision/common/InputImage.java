/*
 * Stand-in for ML Kit selfie segmentation (com.google.mlkit:segmentation-selfie), which the Maven
 * registry does not serve. Only the members the app calls, with the same names; it is not the
 * ML model: it takes the mean colour of the frame's border as the background and rates each
 * pixel's foreground confidence by its colour distance from it. Built from the pom as a source
 * root (see README).
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

/** An image handed to a detector. */
public final class InputImage {
    private final Bitmap bitmap;
    /**
     * Stored but never read back: ML Kit's InputImage also has getRotationDegrees, getWidth and
     * getHeight, which this stub lacks.
     */
    private final int rotationDegrees;

    private InputImage(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }

    /** Wraps [bitmap], which is [rotationDegrees] (0, 90, 180 or 270) off upright. */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        if (rotationDegrees % 90 != 0) {
            throw new IllegalArgumentException("rotationDegrees must be a multiple of 90");
        }
        return new InputImage(bitmap, rotationDegrees);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }
}
