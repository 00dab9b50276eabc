/*
 * Holds readQrCode, which the screen tests use to pull the text of a QR code out of a window drawn
 * into a bitmap, using zxing.
 */
package com.jalvodor.messenger.ui.screens

import android.graphics.Bitmap
import android.graphics.Matrix
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

/**
 * The text of the QR code that [image] shows, read as a camera would, turned until it reads: read
 * one way only, zxing's detector misses about one random code in a hundred (data that looks like a
 * finder pattern), and reads it turned.
 */
internal fun readQrCode(image: Bitmap): String {
    var failure: ReaderException? = null
    // Tries the upright image first, then the upside-down one, then the two quarter turns, and
    // returns the first angle that decodes.
    for (degrees in listOf(0f, 180f, 90f, 270f)) {
        // With a 90 or 270 degree matrix, createBitmap swaps the width and height, so the sizes
        // below are read from the turned bitmap.
        val turned = Bitmap.createBitmap(image, 0, 0, image.width, image.height, Matrix().apply { postRotate(degrees) }, false)
        // getPixels fills one ARGB int per pixel, row by row, which is the layout
        // RGBLuminanceSource expects.
        val pixels = IntArray(turned.width * turned.height).also { turned.getPixels(it, 0, turned.width, 0, 0, turned.width, turned.height) }
        try {
            return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(turned.width, turned.height, pixels)))).text
        } catch (e: ReaderException) {
            failure = e
        }
    }
    // This line is reached only after all four angles have failed, so failure holds the last
    // angle's exception and is never null here.
    throw failure!!
}
