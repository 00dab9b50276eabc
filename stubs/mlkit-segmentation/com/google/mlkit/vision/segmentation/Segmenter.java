/*
 * Stand-in for ML Kit selfie segmentation (com.google.mlkit:segmentation-selfie), which the Maven
 * registry does not serve. Only the members the app calls, with the same names; it is not the
 * ML model: it takes the mean colour of the frame's border as the background and rates each
 * pixel's foreground confidence by its colour distance from it. Built from the pom as a source
 * root (see README).
 */
package com.google.mlkit.vision.segmentation;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import java.io.Closeable;

/** Separates the person in an image from the background. */
public interface Segmenter extends Closeable {
    Task<SegmentationMask> process(InputImage image);

    @Override
    void close();
}
