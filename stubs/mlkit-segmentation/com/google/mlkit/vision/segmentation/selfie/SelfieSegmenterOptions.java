/*
 * Stand-in for ML Kit selfie segmentation (com.google.mlkit:segmentation-selfie), which the Maven
 * registry does not serve. Only the members the app calls, with the same names; it is not the
 * ML model: it takes the mean colour of the frame's border as the background and rates each
 * pixel's foreground confidence by its colour distance from it. Built from the pom as a source
 * root (see README).
 */
package com.google.mlkit.vision.segmentation.selfie;

/** Options of the selfie segmenter. */
public final class SelfieSegmenterOptions {
    public static final int STREAM_MODE = 1;
    public static final int SINGLE_IMAGE_MODE = 2;

    private final int detectorMode;

    private SelfieSegmenterOptions(int detectorMode) {
        this.detectorMode = detectorMode;
    }

    /**
     * Unlike ML Kit's builder, this one has no enableRawSizeMask or setExecutor; only the detector
     * mode can be set.
     */
    public static final class Builder {
        private int detectorMode = STREAM_MODE;

        public Builder setDetectorMode(int detectorMode) {
            if (detectorMode != STREAM_MODE && detectorMode != SINGLE_IMAGE_MODE) {
                throw new IllegalArgumentException("Unknown detector mode " + detectorMode);
            }
            this.detectorMode = detectorMode;
            return this;
        }

        public SelfieSegmenterOptions build() {
            return new SelfieSegmenterOptions(detectorMode);
        }
    }
}
