/*
 * Converts a ChatWallpaper to and from the JSON bytes stored and sent for a conversation. Writing
 * picks the fields by wallpaper subtype. Reading dispatches on the "type" string and falls back
 * field by field, so partial or unexpected input still yields a wallpaper instead of an error.
 */
package com.jalvodor.messenger.ui.components

import android.util.Base64
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The form in which a conversation's wallpaper is kept and sent to the peer: a UTF-8 JSON object
 * with a "type" ("default", "solid", "gradient", "emoji" or "image") and the fields of that type,
 * the same ones WallpaperManager keeps in its preferences. Image bytes travel as Base64.
 */
fun ChatWallpaper.toSyncBytes(): ByteArray {
    val json = JSONObject()
    when (this) {
        is ChatWallpaper.Default -> json.put("type", "default")
        is ChatWallpaper.SolidColor -> {
            json.put("type", "solid")
            // toArgb packs alpha, red, green and blue into one Int, so an opaque colour is stored
            // as a negative number.
            json.put("color", color.toArgb())
        }
        is ChatWallpaper.Gradient -> {
            json.put("type", "gradient")
            json.put("colors", JSONArray(colors.map { it.toArgb() }))
            json.put("name", name)
        }
        is ChatWallpaper.EmojiPattern -> {
            json.put("type", "emoji")
            json.put("emoji", emoji)
            json.put("bgcolor", backgroundColor.toArgb())
        }
        is ChatWallpaper.ImageWallpaper -> {
            json.put("type", "image")
            // NO_WRAP keeps the Base64 on one line, the same flag the reader decodes with.
            json.put("image", Base64.encodeToString(imageData, Base64.NO_WRAP))
        }
    }
    return json.toString().toByteArray(Charsets.UTF_8)
}

/**
 * Reads bytes written by [toSyncBytes]. Missing fields take WallpaperManager's fallbacks; bytes
 * that are not such an object, or name an unknown type, give the default wallpaper.
 */
fun chatWallpaperFromBytes(bytes: ByteArray): ChatWallpaper {
    val json = try {
        JSONObject(String(bytes, Charsets.UTF_8))
    } catch (e: JSONException) {
        return ChatWallpaper.Default
    }
    // A missing or unrecognised "type" matches no branch and gives the default wallpaper.
    return when (json.optString("type")) {
        "solid" -> ChatWallpaper.SolidColor(Color(json.optInt("color", 0xFFE8E0D5.toInt())))
        "gradient" -> {
            val array = json.optJSONArray("colors")
            // Fewer than two stored colours replace the whole list with a fixed pair; a single
            // stored colour is dropped, not kept.
            val colors = if (array != null && array.length() >= 2) {
                List(array.length()) { Color(array.getInt(it)) }
            } else {
                listOf(Color(0xFFFF6B6B), Color(0xFFFFA500))
            }
            ChatWallpaper.Gradient(colors = colors, name = json.optString("name", "Custom"))
        }
        "emoji" -> ChatWallpaper.EmojiPattern(
            emoji = json.optString("emoji", "\uD83D\uDCAC"),
            backgroundColor = Color(json.optInt("bgcolor", 0xFFF0F0F0.toInt()))
        )
        "image" -> {
            val encoded = json.optString("image")
            try {
                // An empty or missing image, or Base64 that will not decode, gives the default
                // wallpaper.
                if (encoded.isEmpty()) ChatWallpaper.Default
                else ChatWallpaper.ImageWallpaper(Base64.decode(encoded, Base64.NO_WRAP))
            } catch (e: IllegalArgumentException) {
                ChatWallpaper.Default
            }
        }
        else -> ChatWallpaper.Default
    }
}
