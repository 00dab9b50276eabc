package com.jalvodor.messenger.service.audio

import android.util.Log
import java.util.concurrent.PriorityBlockingQueue

/**
 * Video-specific jitter buffer that handles:
 * - Frame ordering by timestamp
 * - Keyframe tracking
 * - Simple buffering to handle network jitter
 */
class VideoJitterBuffer(
    private val maxBufferSize: Int = 5,  // Max frames to buffer
    private val minBufferDepth: Int = 2  // Min frames before playback
) {
    companion object {
        private const val TAG = "VideoJitterBuffer"
    }

    data class VideoFrame(
        val timestamp: Long,
        val data: ByteArray,
        val isKeyFrame: Boolean,
        val spsData: ByteArray? = null,  // For keyframes
        val ppsData: ByteArray? = null   // For keyframes
    ) : Comparable<VideoFrame> {
        override fun compareTo(other: VideoFrame): Int =
            timestamp.compareTo(other.timestamp)
    }

    /**
     * maxBufferSize is only the initial capacity. This queue is unbounded, and the trimming in
     * addFrame enforces the size.
     */
    private val buffer = PriorityBlockingQueue<VideoFrame>(maxBufferSize)
    private var lastKeyFrame: VideoFrame? = null
    private var isStarted = false

    /**
     * Add a video frame to the buffer.
     */
    fun addFrame(
        timestamp: Long,
        data: ByteArray,
        isKeyFrame: Boolean,
        spsData: ByteArray? = null,
        ppsData: ByteArray? = null
    ) {
        val frame = VideoFrame(timestamp, data, isKeyFrame, spsData, ppsData)

        if (isKeyFrame) {
            // Only the most recent keyframe is kept, and it stays set even after being polled.
            lastKeyFrame = frame
        }

        buffer.offer(frame)

        // Drop oldest frames if buffer is too full
        while (buffer.size > maxBufferSize) {
            val dropped = buffer.poll()
            if (dropped?.isKeyFrame == true) {
                Log.w(TAG, "Dropped keyframe due to buffer overflow")
            }
        }
    }

    /**
     * Get the next frame for decoding.
     * Returns null if buffer is not ready.
     */
    fun getNextFrame(): VideoFrame? {
        // Playback waits until minBufferDepth frames arrive once. After that frames come out as
        // they are, and the result can be null when the buffer is empty, without waiting to
        // rebuffer until reset().
        if (!isStarted && buffer.size < minBufferDepth) {
            return null
        }
        isStarted = true

        return buffer.poll()
    }

    /**
     * Get current buffer depth.
     */
    fun getDepth(): Int = buffer.size

    /**
     * Clear the buffer.
     */
    fun reset() {
        buffer.clear()
        lastKeyFrame = null
        isStarted = false
    }

    /**
     * Check if we need a keyframe to start/recover.
     */
    fun needsKeyFrame(): Boolean =
        lastKeyFrame == null || buffer.isEmpty()
}
