/*
 * Stand-in for ML Kit selfie segmentation (com.google.mlkit:segmentation-selfie), which the Maven
 * registry does not serve. Only the members the app calls, with the same names; it is not the
 * ML model: it takes the mean colour of the frame's border as the background and rates each
 * pixel's foreground confidence by its colour distance from it. Built from the pom as a source
 * root (see README).
 */
package com.google.mlkit.vision.segmentation;

import android.graphics.Bitmap;
import android.graphics.Color;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** Entry point for segmenters. */
public final class Segmentation {
    /** Colour distance (RGB, Euclidean) at which a pixel counts as fully foreground. */
    private static final float FULL_CONFIDENCE_DISTANCE = 96f;

    private Segmentation() {
    }

    public static Segmenter getClient(SelfieSegmenterOptions options) {
        // The options are ignored: both detector modes give the same per-frame segmenter, while ML
        // Kit's stream mode smooths masks across frames.
        return new BorderColourSegmenter();
    }

    private static final class BorderColourSegmenter implements Segmenter {
        private volatile boolean closed;

        @Override
        public Task<SegmentationMask> process(InputImage image) {
            if (closed) {
                return Tasks.forException(new IllegalStateException("Segmenter is closed"));
            }
            // The task is already complete when returned, unlike ML Kit, which segments in the
            // background.
            return Tasks.forResult(segment(image.getBitmapInternal()));
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    static SegmentationMask segment(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        long r = 0, g = 0, b = 0, n = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (y != 0 && y != height - 1 && x != 0 && x != width - 1) continue;
                int p = pixels[y * width + x];
                r += Color.red(p);
                g += Color.green(p);
                b += Color.blue(p);
                n++;
            }
        }
        float br = (float) r / n, bg = (float) g / n, bb = (float) b / n;

        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        FloatBuffer confidences = buffer.asFloatBuffer();
        for (int p : pixels) {
            float dr = Color.red(p) - br, dg = Color.green(p) - bg, db = Color.blue(p) - bb;
            float distance = (float) Math.sqrt(dr * dr + dg * dg + db * db);
            confidences.put(Math.min(1f, distance / FULL_CONFIDENCE_DISTANCE));
        }
        return new SegmentationMask(buffer, width, height);
    }
}
