/*
 * Names the privacy filters a call can put on the video it sends.
 */
package com.jalvodor.messenger.service

/**
 * Privacy filter applied to outgoing video frames.
 */
enum class BlurMode {
    NONE,
    BACKGROUND_BLUR,
    FULL_BLUR,
    PIXELATE,
    HEAVY_PIXELATE,
    ULTRA_PIXELATE
}
