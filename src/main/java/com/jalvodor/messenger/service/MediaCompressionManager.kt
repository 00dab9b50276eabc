/*
 * Compresses images and videos so they fit a size cap chosen by delivery target, and attaches a
 * small JPEG thumbnail to each result. compressImage may first shrink large inputs to at most 1920
 * pixels on a side, then either returns the data or passes it to intelligentCompress, which lowers
 * quality, then resolution, until the bytes fit. compressVideo only inspects the video through
 * transcodeVideo and falls back to the original bytes. Both entry points share the
 * compressionProgress and isProcessing flows of this singleton, so concurrent calls overwrite each
 * other's values.
 */
package com.jalvodor.messenger.service

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * One instance per Hilt component; the application context supplies the cache directory used for
 * temporary video files.
 */
@Singleton
class MediaCompressionManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        private const val TAG = "MediaCompression"
        // Size limit for mesh delivery
        const val MESH_MAX_SIZE = 10L * 1024 * 1024       // 10MB
        // Size limit for VPS/IPFS delivery
        const val IPFS_MAX_SIZE = 50L * 1024 * 1024       // 50MB
        // Images above this size are pre-processed before compression
        const val COMPRESSION_THRESHOLD = 5L * 1024 * 1024 // 5MB
        /**
         * Longest side in pixels of an image thumbnail; video thumbnails are forced to this size
         * on both sides.
         */
        private const val THUMBNAIL_SIZE = 200
        private const val THUMBNAIL_QUALITY = 60
        /**
         * Cap on the longest side that safeDecodeBitmap passes to callers.
         */
        private const val MAX_IMAGE_DIMENSION = 1920
        private const val DEFAULT_QUALITY = 85
        /** Maximum number of resize steps in the adaptive compression loop */
        private const val MAX_RESIZE_STEPS = 5
        /** Scale factor applied to resolution in each resize step */
        private const val RESIZE_SCALE = 0.8f
    }

    /**
     * Set to 0.0 at the start of each call and to 1.0 on every return path, including the OOM
     * fallback; intelligentCompress writes values in between.
     */
    private val _compressionProgress = MutableStateFlow(0.0)
    val compressionProgress: StateFlow<Double> = _compressionProgress.asStateFlow()

    /**
     * True from the start of compressImage or compressVideo until its finally block, even when an
     * exception escapes.
     */
    private val _isProcessing = MutableStateFlow(false)
    val isProcessing: StateFlow<Boolean> = _isProcessing.asStateFlow()

    /**
     * compressionRatio is compressedSize divided by originalSize, so values below 1 mean smaller
     * output; thumbnail is null when no thumbnail could be produced.
     */
    data class CompressedMedia(
        val data: ByteArray,
        val originalSize: Int,
        val compressedSize: Int,
        val isCompressed: Boolean,
        val compressionRatio: Double,
        val thumbnail: ByteArray?
    ) {
        val compressionInfo: String
            get() = if (isCompressed) {
                // A ratio of 0.4 gives 60.0, shown as "Compressed by 60.0%".
                val savings = (1 - compressionRatio) * 100
                "Compressed by %.1f%%".format(savings)
            } else "No compression needed"
    }

    // Adaptive Limits for different delivery methods
    enum class DeliveryTarget {
        MESH, // < 10MB
        VPS   // < 50MB
    }

    /**
     * Runs on the Default dispatcher because decoding and JPEG encoding are CPU-bound. The output
     * is always JPEG when re-encoded, whatever the input format.
     */
    suspend fun compressImage(imageData: ByteArray, target: DeliveryTarget = DeliveryTarget.VPS): CompressedMedia =
        withContext(Dispatchers.Default) {
            _isProcessing.value = true
            _compressionProgress.value = 0.0

            try {
                val maxSize = getMaxSizeForTarget(target)

                // Pre-resize oversized images before compression to prevent OOM
                val preprocessed = if (imageData.size > COMPRESSION_THRESHOLD) {
                    val bitmap = safeDecodeBitmap(imageData, MAX_IMAGE_DIMENSION)
                    if (bitmap != null) {
                        val w = bitmap.width
                        val h = bitmap.height
                        val resized = compressBitmap(bitmap, DEFAULT_QUALITY)
                        // The bitmap is no longer needed once its JPEG bytes exist, so its pixel
                        // memory is freed right away.
                        bitmap.recycle()
                        Log.d(TAG, "Pre-processed: ${imageData.size} → ${resized.size} bytes (${w}x${h})")
                        resized
                    } else imageData
                } else imageData

                // Quick check: if already within the size limit, just do modest compression
                if (preprocessed.size <= maxSize) {
                    // Data still above 5 MB after pre-processing gets one more decode and encode
                    // at quality 85, kept only if it is actually smaller.
                    if (preprocessed.size > COMPRESSION_THRESHOLD) {
                        val compressed = compressJpeg(preprocessed, 85)
                        if (compressed != null && compressed.size < preprocessed.size) {
                            _compressionProgress.value = 1.0
                            val thumbnail = generateThumbnail(compressed)
                            // The ratio is measured against the caller's original bytes, not
                            // against the pre-processed ones.
                            return@withContext CompressedMedia(
                                compressed, imageData.size, compressed.size, true,
                                compressed.size.toDouble() / imageData.size,
                                thumbnail
                            )
                        }
                    }
                    _compressionProgress.value = 1.0
                    val thumbnail = generateThumbnail(preprocessed)
                    return@withContext CompressedMedia(
                        preprocessed, imageData.size, preprocessed.size,
                        preprocessed !== imageData,
                        preprocessed.size.toDouble() / imageData.size,
                        thumbnail
                    )
                }

                // Aggressive adaptive compression to stay within limits
                val compressed = intelligentCompress(preprocessed, maxSize)
                val thumbnail = generateThumbnail(compressed)

                _compressionProgress.value = 1.0

                CompressedMedia(
                    data = compressed,
                    originalSize = imageData.size,
                    compressedSize = compressed.size,
                    isCompressed = true,
                    compressionRatio = compressed.size.toDouble() / imageData.size,
                    thumbnail = thumbnail
                )
            } catch (e: OutOfMemoryError) {
                Log.e(TAG, "OOM during image compression (${imageData.size} bytes)")
                _compressionProgress.value = 1.0
                CompressedMedia(
                    imageData, imageData.size, imageData.size, false, 1.0, null
                )
            } finally {
                _isProcessing.value = false
            }
        }

    /**
     * Videos at or under the cap are returned as-is; larger ones are passed to transcodeVideo.
     */
    suspend fun compressVideo(videoData: ByteArray, target: DeliveryTarget = DeliveryTarget.VPS): CompressedMedia =
        withContext(Dispatchers.Default) {
            _isProcessing.value = true
            _compressionProgress.value = 0.0

            try {
                val maxSize = getMaxSizeForTarget(target)
                
                if (videoData.size <= maxSize) {
                    _compressionProgress.value = 1.0
                    val thumbnail = generateVideoThumbnail(videoData)
                    return@withContext CompressedMedia(videoData, videoData.size, videoData.size, false, 1.0, thumbnail)
                }

                // Attempt transcoding; fall back to the original data when it yields nothing
                val transcoded = transcodeVideo(videoData, maxSize)
                // The thumbnail is taken from whichever bytes end up in the result.
                val thumbnail = generateVideoThumbnail(transcoded ?: videoData)
                
                _compressionProgress.value = 1.0

                CompressedMedia(
                    data = transcoded ?: videoData,
                    originalSize = videoData.size,
                    compressedSize = (transcoded ?: videoData).size,
                    isCompressed = transcoded != null,
                    compressionRatio = (transcoded ?: videoData).size.toDouble() / videoData.size,
                    thumbnail = thumbnail
                )
            } finally {
                _isProcessing.value = false
            }
        }

    /**
     * MESH maps to 10 MiB and VPS to 50 MiB.
     */
    fun getMaxSizeForTarget(target: DeliveryTarget): Long = when(target) {
        DeliveryTarget.MESH -> MESH_MAX_SIZE
        DeliveryTarget.VPS -> IPFS_MAX_SIZE
    }

    /**
     * Calculate inSampleSize for BitmapFactory subsampling.
     * Returns a power-of-2 sample size that keeps the decoded bitmap
     * close to (but not smaller than) the requested dimensions.
     */
    private fun calculateInSampleSize(
        options: BitmapFactory.Options,
        reqWidth: Int,
        reqHeight: Int
    ): Int {
        val (height, width) = options.run { outHeight to outWidth }
        var inSampleSize = 1
        // Images already within both requested sides decode at full size with a sample size of 1.
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            // Doubles while both halved sides, divided by the current sample size, are still at
            // least the requested size. For 8000x6000 with 1920: 3000/1 passes, giving 2, then
            // 1500/2 fails, so 2 is returned.
            while (halfHeight / inSampleSize >= reqHeight &&
                halfWidth / inSampleSize >= reqWidth
            ) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /**
     * Safely decode a bitmap from byte array with inSampleSize subsampling
     * to prevent OOM on large images. Returns null on failure.
     *
     * @param imageData Raw image bytes
     * @param maxDimension Maximum width or height before subsampling kicks in
     * @return Decoded Bitmap, or null if decoding fails
     */
    private fun safeDecodeBitmap(imageData: ByteArray, maxDimension: Int = MAX_IMAGE_DIMENSION): Bitmap? {
        // Decodes in two passes so the full-size bitmap is never allocated when it does not need
        // to be.
        return try {
            // First pass: read dimensions only
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            // With inJustDecodeBounds set, this call only fills outWidth and outHeight and
            // allocates no pixels.
            BitmapFactory.decodeByteArray(imageData, 0, imageData.size, options)

            val width = options.outWidth
            val height = options.outHeight

            // Zero or negative sides mean BitmapFactory could not read the header, so the data is
            // treated as not an image.
            if (width <= 0 || height <= 0) return null

            // Calculate inSampleSize to fit within maxDimension
            val decodeOptions = BitmapFactory.Options().apply {
                inSampleSize = calculateInSampleSize(options, maxDimension, maxDimension)
            }

            val bitmap = BitmapFactory.decodeByteArray(
                imageData, 0, imageData.size, decodeOptions
            )
            if (bitmap == null) return null

            // Further scale down if subsampling wasn't enough
            val maxActual = max(bitmap.width, bitmap.height)
            // Subsampling only uses powers of two, so the result can still be too large. For
            // 4000x3000 the sample size stays at 1, and the scale here is 1920/4000 = 0.48, giving
            // 1920x1440.
            if (maxActual > maxDimension) {
                val scale = maxDimension.toFloat() / maxActual
                val newWidth = (bitmap.width * scale).toInt().coerceAtLeast(1)
                val newHeight = (bitmap.height * scale).toInt().coerceAtLeast(1)
                val scaled = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
                // createScaledBitmap can return the same object when the size does not change, and
                // recycling it then would destroy the result.
                if (scaled !== bitmap) {
                    bitmap.recycle()
                }
                scaled
            } else {
                bitmap
            }
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "OOM decoding image (${imageData.size} bytes), trying smaller sample")
            // Retry with more aggressive subsampling
            try {
                // The retry skips the bounds pass and the final scaling, so its output can still
                // be larger than maxDimension.
                val retryOptions = BitmapFactory.Options().apply { inSampleSize = 8 }
                BitmapFactory.decodeByteArray(imageData, 0, imageData.size, retryOptions)
            } catch (e2: OutOfMemoryError) {
                Log.e(TAG, "OOM even at inSampleSize=8, giving up")
                null
            }
        }
    }

    /**
     * Returns the first encoding that fits maxSize. If none fits, it returns a quality-10 encoding
     * of the last resized bitmap, which may still exceed the cap. Undecodable input comes back
     * unchanged.
     */
    private fun intelligentCompress(imageData: ByteArray, maxSize: Long): ByteArray {
        // Decode bitmap with inSampleSize to prevent OOM on large images
        val originalBitmap = safeDecodeBitmap(imageData) ?: return imageData

        // Phase 1: Step quality down in increments of 10
        var minQuality = 30
        var currentQuality = DEFAULT_QUALITY

        // Tries qualities 85, 75, 65, 55, 45 and 35; 25 fails the loop test. Progress runs from
        // 0.15 to 0.65.
        while (currentQuality > minQuality) {
            val compressed = compressBitmap(originalBitmap, currentQuality)
            _compressionProgress.value = (100 - currentQuality) / 100.0

            if (compressed.size <= maxSize) {
                Log.d(TAG, "Phase 1: Quality $currentQuality% → ${compressed.size} bytes")
                originalBitmap.recycle()
                return compressed
            }
            currentQuality -= 10
        }

        // Phase 2: Resize using configurable steps and scale factor
        var resizedBitmap = originalBitmap
        // Each step shrinks the previous bitmap by 0.8, so after five steps the sides are about
        // 33% of the start: 1920x1440 goes to 629x471.
        for (step in 1..MAX_RESIZE_STEPS) {
            val scale = RESIZE_SCALE
            val newWidth = (resizedBitmap.width * scale).toInt()
            val newHeight = (resizedBitmap.height * scale).toInt()

            // Stops before either side drops below 100 pixels. The loop then falls through to
            // phase 3 with the last bitmap that passed.
            if (newWidth < 100 || newHeight < 100) break

            val scaled = Bitmap.createScaledBitmap(resizedBitmap, newWidth, newHeight, true)
            // The original is kept until the end of phase 1's source is no longer needed; only
            // intermediate scaled copies are recycled here.
            if (resizedBitmap != originalBitmap) resizedBitmap.recycle()
            resizedBitmap = scaled

            val compressed = compressBitmap(resizedBitmap, DEFAULT_QUALITY)
            // Progress is 0.6 after step 1 and 1.0 after step 5.
            _compressionProgress.value = 0.5 + (step.toDouble() / MAX_RESIZE_STEPS) * 0.5

            if (compressed.size <= maxSize) {
                Log.d(TAG, "Phase 2: Resize step $step (${newWidth}x${newHeight}) → ${compressed.size} bytes")
                resizedBitmap.recycle()
                return compressed
            }
        }

        // Phase 3: Last resort - very aggressive compression
        var aggressiveQuality = 50
        // Tries qualities 50, 40, 30, 20 and 10 on the smallest bitmap phase 2 reached, or on the
        // original if phase 2 broke at its first step.
        while (aggressiveQuality >= 10) {
            val compressed = compressBitmap(resizedBitmap, aggressiveQuality)
            if (compressed.size <= maxSize) {
                Log.d(TAG, "Phase 3: Aggressive quality $aggressiveQuality% → ${compressed.size} bytes")
                if (resizedBitmap != originalBitmap) resizedBitmap.recycle()
                return compressed
            }
            aggressiveQuality -= 10
        }

        // Final fallback: 10% quality, last resize
        val finalBytes = compressBitmap(resizedBitmap, 10)
        Log.w(TAG, "Phase 3: Best effort at 10% quality → ${finalBytes.size} bytes (target: $maxSize)")
        if (resizedBitmap != originalBitmap) resizedBitmap.recycle()
        return finalBytes
    }

    /**
     * Encodes at the given JPEG quality (0 to 100) into an in-memory stream; the bitmap is not
     * recycled here.
     */
    private fun compressBitmap(bitmap: Bitmap, quality: Int): ByteArray {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
        return stream.toByteArray()
    }

    /**
     * Returns null rather than throwing when the data cannot be decoded or encoding raises an
     * Exception; OutOfMemoryError is not caught here.
     */
    private fun compressJpeg(imageData: ByteArray, quality: Int): ByteArray? {
        return try {
            val bitmap = safeDecodeBitmap(imageData) ?: return null
            val result = compressBitmap(bitmap, quality)
            bitmap.recycle()
            result
        } catch (e: Exception) {
            Log.e(TAG, "compressJpeg failed: ${e.message}")
            null
        }
    }

    /**
     * Produces a JPEG thumbnail of at most 200 pixels on the longest side, keeping the aspect
     * ratio, or null on any failure.
     */
    private fun generateThumbnail(imageData: ByteArray): ByteArray? {
        return try {
            // First pass: get dimensions without full decode
            val boundsOptions = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeByteArray(imageData, 0, imageData.size, boundsOptions)

            val origWidth = boundsOptions.outWidth
            val origHeight = boundsOptions.outHeight

            if (origWidth <= 0 || origHeight <= 0) return null

            // Calculate target dimensions
            val aspectRatio = origWidth.toFloat() / origHeight
            // For 4000x3000 the aspect ratio is about 1.33, giving 200x150; a square image falls
            // into the else branch and gives 200x200.
            val (thumbWidth, thumbHeight) = if (aspectRatio > 1) {
                THUMBNAIL_SIZE to (THUMBNAIL_SIZE / aspectRatio).toInt().coerceAtLeast(1)
            } else {
                (THUMBNAIL_SIZE * aspectRatio).toInt().coerceAtLeast(1) to THUMBNAIL_SIZE
            }

            // Use inSampleSize for efficient decoding
            val decodeOptions = BitmapFactory.Options().apply {
                // Decodes close to the thumbnail size first. For 4000x3000 the sample size reaches
                // 8, so a 500x375 bitmap is decoded and then scaled to 200x150.
                inSampleSize = calculateInSampleSize(
                    boundsOptions, THUMBNAIL_SIZE, THUMBNAIL_SIZE
                )
            }

            val sampled = BitmapFactory.decodeByteArray(
                imageData, 0, imageData.size, decodeOptions
            ) ?: return null

            val thumbnail = Bitmap.createScaledBitmap(sampled, thumbWidth, thumbHeight, true)
            // Same identity check as in safeDecodeBitmap, so an already exact-size bitmap is not
            // recycled before being encoded.
            if (thumbnail !== sampled) sampled.recycle()

            val stream = ByteArrayOutputStream()
            thumbnail.compress(Bitmap.CompressFormat.JPEG, THUMBNAIL_QUALITY, stream)
            thumbnail.recycle()

            stream.toByteArray()
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "OOM during thumbnail generation, skipping")
            null
        } catch (e: Exception) {
            Log.e(TAG, "Thumbnail generation failed: ${e.message}")
            null
        }
    }

    /**
     * MediaMetadataRetriever is given a file path, so the bytes are first written to a uniquely
     * named file in the cache directory.
     */
    private fun generateVideoThumbnail(videoData: ByteArray): ByteArray? {
        val tempFile = File(context.cacheDir, "temp_video_${java.util.UUID.randomUUID()}.mp4")
        try {
            FileOutputStream(tempFile).use { out -> out.write(videoData) }

            val retriever = MediaMetadataRetriever()
            retriever.setDataSource(tempFile.absolutePath)

            // Extract frame at 1 second
            val frame = retriever.getFrameAtTime(1_000_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            retriever.release()

            if (frame != null) {
                // Scales to 200x200 regardless of the frame's aspect ratio.
                val scaled = Bitmap.createScaledBitmap(frame, THUMBNAIL_SIZE, THUMBNAIL_SIZE, true)
                val stream = ByteArrayOutputStream()
                scaled.compress(Bitmap.CompressFormat.JPEG, THUMBNAIL_QUALITY, stream)
                scaled.recycle()
                frame.recycle()
                return stream.toByteArray()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Video thumbnail failed: ${e.message}")
        } finally {
            // The temporary file is deleted on every path, including success and exceptions.
            tempFile.delete()
        }
        return null
    }

    /**
     * Picks a target bitrate tier for the given size limit and inspects the
     * video's tracks. No re-encoding is performed, so this always returns null
     * and callers fall back to the original data.
     *
     * @param videoData Raw video bytes
     * @param maxSize Target maximum output size in bytes
     * @return Always null
     */
    private fun transcodeVideo(videoData: ByteArray, maxSize: Long): ByteArray? {
        // Random UUID names keep concurrent calls from writing to the same cache files.
        val inputFile = File(context.cacheDir, "input_${java.util.UUID.randomUUID()}.mp4")
        val outputFile = File(context.cacheDir, "output_${java.util.UUID.randomUUID()}.mp4")

        try {
            // Write input data to temp file
            FileOutputStream(inputFile).use { out -> out.write(videoData) }

            // Get duration from metadata
            val retriever = MediaMetadataRetriever()
            retriever.setDataSource(inputFile.absolutePath)
            val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
            retriever.release()

            if (durationMs <= 0) return null

            // Pick a bitrate tier from the size limit in MB
            val targetSizeMB = maxSize / (1024 * 1024)
            val targetBitrate = when {
                targetSizeMB >= 40 -> 4_000_000
                targetSizeMB >= 20 -> 2_000_000
                else -> 1_000_000
            }

            val extractor = MediaExtractor()
            extractor.setDataSource(inputFile.absolutePath)

            // Find the first video and audio tracks
            var videoTrackIndex = -1
            var audioTrackIndex = -1
            // Keeps only the first track of each kind; tracks without a MIME string are skipped.
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                val mime = format.getString(android.media.MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("video/") && videoTrackIndex == -1) {
                    videoTrackIndex = i
                }
                if (mime.startsWith("audio/") && audioTrackIndex == -1) {
                    audioTrackIndex = i
                }
            }

            // Inputs with no video track, such as audio-only files, return null after releasing
            // the extractor.
            if (videoTrackIndex == -1) {
                extractor.release()
                return null
            }

            extractor.release()
            Log.w(TAG, "Video transcoding: target bitrate ${targetBitrate / 1000}kbps for ${durationMs}ms")
            return null
        } catch (e: Exception) {
            Log.e(TAG, "Video transcoding failed: ${e.message}")
            return null
        } finally {
            inputFile.delete()
            outputFile.delete()
        }
    }
}
