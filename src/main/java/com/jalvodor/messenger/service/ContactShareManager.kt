/*
 * Builds a minimal vCard 3.0 text from a display name and public key, reads the key back from such
 * text, and hands the card to Android's share sheet or the bare key to the clipboard. shareContact
 * builds on exportToVCard, and importFromVCard only finds the NOTE line that exportToVCard writes.
 * All Android calls go through the injected application context.
 */
package com.jalvodor.messenger.service

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * vCard export/import for contact sharing
 */
@Singleton
class ContactShareManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        private const val TAG = "ContactShareManager"
    }

    /**
     * Export contact as vCard (v3.0 format)
     */
    fun exportToVCard(displayName: String, publicKey: String): String {
        // Splits on the first space only, so "Ana Maria Lopez" gives first "Ana" and last "Maria
        // Lopez", and a name without spaces gets an empty last name.
        val parts = displayName.split(" ", limit = 2)
        val firstName = parts.getOrElse(0) { displayName }
        val lastName = parts.getOrElse(1) { "" }

        return buildString {
            appendLine("BEGIN:VCARD")
            appendLine("VERSION:3.0")
            appendLine("FN:$displayName")
            // The N field lists the family name before the given name.
            appendLine("N:$lastName;$firstName;;;")
            // Store public key in NOTE field
            appendLine("NOTE:OSHI Public Key: $publicKey")
            appendLine("END:VCARD")
        }
    }

    /**
     * Import contact from vCard string
     * @return Public key if found, null otherwise
     */
    fun importFromVCard(vCardString: String): String? {
        val lines = vCardString.lines()

        // Returns the key from the first NOTE line carrying the marker. Any later lines are
        // ignored, and text without such a line yields null.
        for (line in lines) {
            val trimmed = line.trim()

            // Look for NOTE field with public key
            if (trimmed.startsWith("NOTE:")) {
                val content = trimmed.substringAfter("NOTE:")
                if (content.contains("OSHI Public Key: ")) {
                    // Everything after the marker, trimmed, is taken as the key.
                    val publicKey = content.substringAfter("OSHI Public Key: ").trim()
                    return publicKey
                }
            }
        }

        return null
    }

    /**
     * Share contact via Android Share Sheet
     */
    fun shareContact(displayName: String, publicKey: String) {
        val vCard = exportToVCard(displayName, publicKey)

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/vcard"
            putExtra(Intent.EXTRA_TEXT, vCard)
            putExtra(Intent.EXTRA_SUBJECT, "OSHI Contact: $displayName")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        val chooserIntent = Intent.createChooser(shareIntent, "Share Contact")
        // The context is the application context, not an Activity, so the chooser that is actually
        // started needs FLAG_ACTIVITY_NEW_TASK.
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooserIntent)

        Log.d(TAG, "Sharing contact: $displayName")
    }

    /**
     * Copy public key to clipboard
     */
    fun copyPublicKey(publicKey: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("OSHI Public Key", publicKey)
        clipboard.setPrimaryClip(clip)

        Log.d(TAG, "Copied public key to clipboard")
    }
}
