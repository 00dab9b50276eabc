/*
 * Checks MessageSanitizer.sanitizeForDisplay on raw message bodies: a media payload and a reaction
 * marker become short labels, a bare ciphertext envelope becomes empty, the bidi override and a
 * control character are stripped, and text that only starts like JSON passes unchanged.
 */
package com.jalvodor.messenger.util

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageSanitizerTest {

    @Test
    fun payloadsBecomeLabelsAndHiddenReorderingIsRemoved() {
        assertEquals("🎤 Voice message", MessageSanitizer.sanitizeForDisplay("""{"type":"media","mediaType":"audio","content":"AAAA"}"""))
        assertEquals("Reacted 👍", MessageSanitizer.sanitizeForDisplay("""🔥REACTION🔥{"messageId":"m1","emoji":"👍"}"""))
        assertEquals("", MessageSanitizer.sanitizeForDisplay("""{"ciphertext":"x","nonce":"y"}"""))
        assertEquals("pay invoice.exe", MessageSanitizer.sanitizeForDisplay("pay \u202Einvoice.exe\u0007"))
        assertEquals("{not json", MessageSanitizer.sanitizeForDisplay("{not json"))
    }
}
