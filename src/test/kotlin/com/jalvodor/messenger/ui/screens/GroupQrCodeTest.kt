/*
 * Round-trips an invite link through generateGroupQRCode and ZXing: the bitmap's ARGB pixels are
 * read into an array, binarised by HybridBinarizer and decoded by QRCodeReader, and the text must
 * equal the link.
 */
package com.jalvodor.messenger.ui.screens

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupQrCodeTest {

    @Test
    fun inviteQrCodeEncodesTheInviteLink() {
        val link = "oshi://group/4f7d2c1e-9a0b-4c3d-8e5f-6a7b8c9d0e1f"

        // The !! fails the test if no bitmap is returned.
        val bitmap = generateGroupQRCode(link)!!

        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        assertEquals(link, QRCodeReader().decode(image).text)
    }
}
