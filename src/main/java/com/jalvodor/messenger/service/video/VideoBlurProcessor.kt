package com.jalvodor.messenger.service.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.Segmenter
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import com.jalvodor.messenger.service.BlurMode
import kotlin.math.max

/**
 * Video Blur Processor
 * 
 * Applies ML Kit-powered selfie segmentation and blur effects to video frames.
 * 
 * ML Kit Selfie Segmentation:
 * - Detects human silhouette in camera frames
 * - Provides segmentation mask for background blur
 * 
 * Fallback:
 * - When ML Kit is not available or segmentation fails, the whole frame is blurred
 * 
 * Pixelation:
 * - Uses Bitmap downscale/upscale trick for fast pixelation
 */
class VideoBlurProcessor(private val context: Context) {
    
    private var segmenter: Segmenter? = null
    private var selfieSegmenter: SelfieSegmenterOptions? = null
    
    companion object {
        private const val TAG = "VideoBlurProcessor"
    }
    
    init {
        try {
            // Initialize ML Kit Selfie Segmenter
            val options = SelfieSegmenterOptions.Builder()
                .setDetectorMode(1)
                .build()
            // On failure segmenter stays null and background blur falls back to a whole-frame
            // blur.
            segmenter = Segmentation.getClient(options)
            Log.d(TAG, "ML Kit Selfie Segmenter initialized")
        } catch (e: Exception) {
            Log.w(TAG, "ML Kit Selfie Segmenter not available: ${e.message}")
        }
    }
    
    /**
     * Process a video frame with the specified blur mode.
     * Returns the original frame if no blur is applied.
     * Returns the blurred frame if blur mode is active.
     */
    fun processFrame(bitmap: Bitmap, blurMode: BlurMode): Bitmap {
        return when (blurMode) {
            BlurMode.NONE -> bitmap
            BlurMode.BACKGROUND_BLUR -> applyBackgroundBlur(bitmap)
            BlurMode.FULL_BLUR -> applyGaussianBlur(bitmap, 15)
            BlurMode.PIXELATE -> applyPixelation(bitmap, 12)
            BlurMode.HEAVY_PIXELATE -> applyPixelation(bitmap, 24)
            BlurMode.ULTRA_PIXELATE -> applyPixelation(bitmap, 48)
        }
    }
    
    /**
     * Apply a Gaussian-like blur effect using bitmap scaling.
     * This is a fast, lightweight blur suitable for real-time video.
     */
    private fun applyGaussianBlur(bitmap: Bitmap, radius: Int): Bitmap {
        return try {
            // Blur strength comes from shrink factor radius / 2, e.g. 15 gives 7 and 20 gives 10;
            // max keeps the divisor and sizes at least 1.
            val scaleFactor = max(1, radius / 2)
            val smallWidth = max(1, bitmap.width / scaleFactor)
            val smallHeight = max(1, bitmap.height / scaleFactor)
            
            // Downscale
            val small = Bitmap.createScaledBitmap(bitmap, smallWidth, smallHeight, true)
            // Upscale back (creates blur effect)
            val blurred = Bitmap.createScaledBitmap(small, bitmap.width, bitmap.height, true)
            // Only the intermediate is recycled; the caller's bitmap is never recycled here.
            small.recycle()
            blurred
        } catch (e: Exception) {
            Log.e(TAG, "Gaussian blur failed: ${e.message}")
            // On failure the input bitmap itself is returned, so callers may receive the same
            // instance they passed.
            bitmap
        }
    }
    
    /**
     * Apply pixelation effect (blocky filter) by scaling down aggressively
     * and scaling back up without anti-aliasing.
     */
    private fun applyPixelation(bitmap: Bitmap, blockSize: Int): Bitmap {
        return try {
            // Each output block covers blockSize source pixels; tiny frames collapse to a single
            // pixel.
            val pixelWidth = max(1, bitmap.width / blockSize)
            val pixelHeight = max(1, bitmap.height / blockSize)
            
            // Downscale to create pixelation (using 'filter = false' keeps blocks hard)
            val small = Bitmap.createScaledBitmap(bitmap, pixelWidth, pixelHeight, false)
            // Upscale without filtering to keep the pixel grid hard
            val pixelated = Bitmap.createScaledBitmap(small, bitmap.width, bitmap.height, false)
            small.recycle()
            pixelated
        } catch (e: Exception) {
            Log.e(TAG, "Pixelation failed: ${e.message}")
            bitmap
        }
    }
    
    /**
     * Apply background blur using ML Kit selfie segmentation mask.
     * Preserves the foreground (person) and blurs the background.
     */
    private fun applyBackgroundBlur(bitmap: Bitmap): Bitmap {
        // Without a segmenter the result is a full-frame blur rather than the unchanged frame.
        val seg = segmenter ?: return applyGaussianBlur(bitmap, 15)
        
        return try {
            val inputImage = InputImage.fromBitmap(bitmap, 0)
            // Blocks the calling thread until segmentation finishes, so this must run off the main
            // thread.
            val result = Tasks.await(seg.process(inputImage))
            val mask = result.buffer
            val maskWidth = result.width
            val maskHeight = result.height
            
            // Create blurred background
            val blurred = applyGaussianBlur(bitmap, 20)
            
            // Composite using the segmentation mask
            val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(output)
            
            // Draw blurred version as background
            canvas.drawBitmap(blurred, 0f, 0f, null)
            
            // Scale factors for mask to bitmap mapping
            val scaleX = bitmap.width.toFloat() / maskWidth
            // Maps output pixels to mask cells when mask and bitmap sizes differ.
            val scaleY = bitmap.height.toFloat() / maskHeight
            
            // Read mask floats and composite foreground pixels
            mask.rewind()
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            
            val outputPixels = IntArray(bitmap.width * bitmap.height)
            // Reads back the blurred background drawn above, so unmasked pixels keep it.
            output.getPixels(outputPixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            
            for (y in 0 until bitmap.height) {
                for (x in 0 until bitmap.width) {
                    val mx = (x / scaleX).toInt().coerceIn(0, maskWidth - 1)
                    val my = (y / scaleY).toInt().coerceIn(0, maskHeight - 1)
                    val maskIdx = my * maskWidth + mx
                    
                    // Index is in floats while limit is in bytes, so the remaining() check below
                    // guards the real read.
                    if (maskIdx < mask.limit()) {
                        mask.position(maskIdx * 4)
                        val confidence = if (mask.remaining() >= 4) mask.float else 0f
                        
                        // Only pixels with confidence above 0.7 are copied from the original;
                        // uncertain edges stay blurred.
                        if (confidence > 0.7f) { // Foreground (person)
                            outputPixels[y * bitmap.width + x] = pixels[y * bitmap.width + x]
                        }
                        // Background stays blurred (already in output)
                    }
                }
            }
            
            output.setPixels(outputPixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            // The blurred intermediate is freed; output is a new bitmap owned by the caller.
            blurred.recycle()
            output
        } catch (e: Exception) {
            Log.w(TAG, "Background blur segmentation failed, using full blur: ${e.message}")
            applyGaussianBlur(bitmap, 15)
        }
    }
    
    fun cleanup() {
        try {
            // Errors from close are swallowed so teardown always completes.
            segmenter?.close()
        } catch (e: Exception) {
            // Ignore
        }
    }
}
