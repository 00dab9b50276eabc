/*
 * Runs both directions of a call's video as a singleton, so its state carries over between calls
 * until reset is called. Received JPEG frames are queued by sequence number in a
 * VideoJitterBuffer. Each frame the buffer releases is decoded and published through remoteFrame.
 * Outgoing video comes from the legacy Camera API: each NV21 preview frame is converted to ARGB,
 * filtered, compressed to JPEG on a background scope and handed to the sink passed to
 * startCapture, one frame at a time. The camera field is the only capture state, and stopCapture
 * clears it.
 */
package com.jalvodor.messenger.service

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.util.Log
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.service.audio.VideoJitterBuffer
import com.jalvodor.messenger.service.video.VideoBlurProcessor
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * VideoCallManager - both sides of a call's video.
 *
 * Sending: the camera's preview frames go through [VideoBlurProcessor] in the chosen [blurMode]
 * and, compressed to JPEG, to the call manager, which seals and sends them.
 *
 * Receiving: frames the peer sends (JPEG images, opened by the call manager) pass through a small
 * jitter buffer that puts them back in order, and the newest decoded one is published for the
 * screen.
 */
@Singleton
class VideoCallManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val cryptoManager: CryptoManager
) {
    companion object {
        private const val TAG = "VideoCallManager"
        /**
         * The camera's supported size with the nearest width is used instead. Both constants apply
         * only when the camera lists no sizes.
         */
        private const val FRAME_WIDTH = 320
        private const val FRAME_HEIGHT = 240
        /**
         * Quality on the 0–100 scale of Bitmap.compress. Lower values give smaller frames.
         */
        private const val JPEG_QUALITY = 60
    }

    /**
     * Created once for the singleton, so queued frames stay until reset is called.
     */
    private val jitterBuffer = VideoJitterBuffer()

    private val _remoteFrame = MutableStateFlow<Bitmap?>(null)
    val remoteFrame: StateFlow<Bitmap?> = _remoteFrame.asStateFlow()

    /**
     * Queue frame [sequence] and show the next one that is due. Each frame is a whole image, so
     * every one counts as a key frame.
     */
    fun onFrameReceived(sequence: Long, data: ByteArray) {
        // Each arrival takes at most one frame out, so frames leave the buffer no faster than they
        // arrive.
        jitterBuffer.addFrame(sequence, data, isKeyFrame = true)
        val next = jitterBuffer.getNextFrame() ?: return
        // A frame that fails to decode leaves the previous image on screen.
        BitmapFactory.decodeByteArray(next.data, 0, next.data.size)?.let { _remoteFrame.value = it }
    }

    // ============ Send side ============

    private val blurProcessor by lazy { VideoBlurProcessor(context) }
    /**
     * Uses the Default dispatcher because conversion and compression are CPU work. SupervisorJob
     * keeps one failed frame from cancelling later ones.
     */
    private val encodeScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * True while one frame is being encoded or sent. compareAndSet lets the preview callback claim
     * it without a lock, and frames that arrive in the meantime are dropped, not queued.
     */
    private val encoding = AtomicBoolean(false)

    /** The privacy filter this side's frames go through before they are sent. */
    @Volatile
    var blurMode: BlurMode = BlurMode.NONE

    /** The camera while this side's video is captured. */
    @Suppress("DEPRECATION")
    internal var camera: Camera? = null
        private set

    /**
     * Open the front camera (the first camera when there is no front one) and hand each preview
     * frame, filtered by [blurMode] and compressed to JPEG, to [sink]. A frame that comes while the
     * last one is still being encoded or sent is dropped. Does nothing while already capturing.
     */
    @Suppress("DEPRECATION")
    fun startCapture(sink: suspend (ByteArray) -> Unit) {
        // A second call while capturing returns here, so the first sink keeps receiving frames.
        if (camera != null) return
        val opened = try {
            // If Camera.open throws, for example when the camera is in use, the error is logged
            // and camera stays null.
            Camera.open(frontCameraId())
        } catch (e: Exception) {
            Log.w(TAG, "Camera not available: ${e.message}")
            return
        } ?: return
        try {
            val parameters = opened.parameters
            // Picks the supported size whose width is nearest 320. With sizes 176x144, 352x288 and
            // 640x480, that is 352x288, and its own height comes with it.
            val size = parameters.supportedPreviewSizes?.minByOrNull { abs(it.width - FRAME_WIDTH) }
            val width = size?.width ?: FRAME_WIDTH
            val height = size?.height ?: FRAME_HEIGHT
            parameters.setPreviewSize(width, height)
            // NV21 is the layout nv21ToArgb expects. The width and height chosen here are the ones
            // every frame is decoded with.
            parameters.previewFormat = ImageFormat.NV21
            opened.parameters = parameters
            // The camera only previews onto a surface; this one is never shown.
            opened.setPreviewTexture(SurfaceTexture(0))
            // This callback runs for every preview frame. Only the call that flips encoding from
            // false to true launches work, and finally resets the flag even when the sink throws.
            opened.setPreviewCallback { data, _ ->
                if (data != null && encoding.compareAndSet(false, true)) {
                    encodeScope.launch {
                        try {
                            sink(encodeFrame(data, width, height))
                        } catch (e: Exception) {
                            Log.w(TAG, "Video frame not sent: ${e.message}")
                        } finally {
                            encoding.set(false)
                        }
                    }
                }
            }
            // camera is set only after startPreview succeeds. Any failure above leaves it null,
            // the catch releases the device, and startCapture can be called again.
            opened.startPreview()
            camera = opened
        } catch (e: Exception) {
            Log.w(TAG, "Camera preview not started: ${e.message}")
            opened.release()
        }
    }

    /** Close the camera; no more frames are sent. */
    @Suppress("DEPRECATION")
    fun stopCapture() {
        val open = camera ?: return
        // Clearing the field first makes a repeated stopCapture return early instead of releasing
        // the camera twice.
        camera = null
        // The callback is removed before stopPreview, so no new frame starts an encode.
        open.setPreviewCallback(null)
        open.stopPreview()
        open.release()
    }

    @Suppress("DEPRECATION")
    private fun frontCameraId(): Int {
        val info = Camera.CameraInfo()
        // getCameraInfo refills the shared info object for each index. The first front-facing
        // index wins, otherwise index 0 is used.
        return (0 until Camera.getNumberOfCameras()).firstOrNull {
            Camera.getCameraInfo(it, info)
            info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
        } ?: 0
    }

    /** One NV21 preview frame as a JPEG image, through the blur filter. */
    private fun encodeFrame(nv21: ByteArray, width: Int, height: Int): ByteArray {
        // Runs inside encodeScope, off the camera thread, and reads the volatile blurMode anew for
        // each frame.
        val frame = Bitmap.createBitmap(nv21ToArgb(nv21, width, height), width, height, Bitmap.Config.ARGB_8888)
        val filtered = blurProcessor.processFrame(frame, blurMode)
        return ByteArrayOutputStream().use {
            filtered.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it)
            it.toByteArray()
        }
    }

    /** NV21 (a luma plane, then V/U pairs for each 2x2 block) to ARGB pixels (BT.601). */
    private fun nv21ToArgb(nv21: ByteArray, width: Int, height: Int): IntArray {
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val luma = nv21[y * width + x].toInt() and 0xFF
                // Each chroma row is shared by two luma rows, and each V/U pair by two columns.
                // For a 320x240 frame, pixel (5, 3) reads V at 76800 + 320 + 4 = 77124 and U at
                // 77125. The array must hold at least width*height*3/2 bytes.
                val chroma = width * height + (y / 2) * width + (x and 1.inv())
                val v = (nv21[chroma].toInt() and 0xFF) - 128
                val u = (nv21[chroma + 1].toInt() and 0xFF) - 128
                // Luma 128 with u = v = 0 gives grey (128, 128, 128). Results outside 0..255 are
                // clamped before packing.
                val r = (luma + 1.402f * v).toInt().coerceIn(0, 255)
                val g = (luma - 0.344f * u - 0.714f * v).toInt().coerceIn(0, 255)
                val b = (luma + 1.772f * u).toInt().coerceIn(0, 255)
                // Alpha is always 0xFF. Pixels are packed as 0xAARRGGBB, the int layout that
                // ARGB_8888 createBitmap reads.
                pixels[y * width + x] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        return pixels
    }

    /** Forget the last call's frames. */
    fun reset() {
        // Call this between calls so the jitter buffer's queue and the last image do not carry
        // into the next call.
        jitterBuffer.reset()
        _remoteFrame.value = null
    }
}
