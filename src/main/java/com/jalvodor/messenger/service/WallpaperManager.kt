/*
 * Keeps chat wallpapers in a private SharedPreferences file: one app-wide choice plus optional
 * per-conversation overrides, with preset lists for a picker. Each wallpaper is flattened into
 * keys sharing a prefix ("global" or "conv_" plus the conversation id). A "_type" key decides
 * which of the other keys are read back. The global value is loaded once at construction and
 * published as a StateFlow, while per-conversation values are read on demand and cached in memory.
 * Writes update the cache or flow first, then the preferences.
 */
package com.jalvodor.messenger.service

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.jalvodor.messenger.ui.components.ChatWallpaper
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * There is one instance per application, so the cache and the flow are shared by every caller.
 */
@Singleton
class WallpaperManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("wallpaper", Context.MODE_PRIVATE)

    /** Global default wallpaper (app-wide) */
    private val _globalWallpaper = MutableStateFlow(loadGlobalWallpaper())
    /**
     * Only setGlobalWallpaper changes this; per-conversation changes never emit here.
     */
    val globalWallpaper: StateFlow<ChatWallpaper> = _globalWallpaper.asStateFlow()

    /** Per-conversation wallpaper cache */
    private val conversationWallpapers = mutableMapOf<String, ChatWallpaper>()

    /**
     * Returns the cached override, else the stored one, else the current global value. A stored
     * image override whose data is missing or undecodable also falls back to global.
     */
    fun getWallpaper(conversationId: String): ChatWallpaper {
        // Check per-conversation cache first
        conversationWallpapers[conversationId]?.let { return it }
        // Fall back to persisted conversation wallpaper, then to global
        val wallpaper = loadWallpaper("conv_$conversationId") ?: return _globalWallpaper.value
        // Only a saved wallpaper is cached; the global fallback is read fresh each time, so a
        // conversation that has no saved wallpaper follows setGlobalWallpaper changes.
        conversationWallpapers[conversationId] = wallpaper
        return wallpaper
    }

    /**
     * The cache is written before the store, so the next getWallpaper sees the new value without
     * waiting for the asynchronous preference write.
     */
    fun setWallpaper(conversationId: String, wallpaper: ChatWallpaper) {
        conversationWallpapers[conversationId] = wallpaper
        saveWallpaper("conv_$conversationId", wallpaper)
    }

    fun setGlobalWallpaper(wallpaper: ChatWallpaper) {
        _globalWallpaper.value = wallpaper
        saveWallpaper("global", wallpaper)
    }

    /**
     * Removing only the "_type" key is enough, because loadWallpaper returns null without it and
     * getWallpaper then falls back to global. The other keys under that prefix stay in the file.
     */
    fun resetToGlobal(conversationId: String) {
        conversationWallpapers.remove(conversationId)
        prefs.edit().remove("conv_${conversationId}_type").apply()
    }

    /**
     * Keys left from an earlier wallpaper of a different type are not removed. They are ignored,
     * since loading reads only the keys belonging to the stored type.
     */
    private fun saveWallpaper(key: String, wallpaper: ChatWallpaper) {
        prefs.edit().apply {
            when (wallpaper) {
                is ChatWallpaper.Default -> {
                    putString("${key}_type", "default")
                }
                is ChatWallpaper.SolidColor -> {
                    putString("${key}_type", "solid")
                    putInt("${key}_color", wallpaper.color.toArgb())
                }
                is ChatWallpaper.Gradient -> {
                    putString("${key}_type", "gradient")
                    // This needs at least two colors. Only the first two are kept, so a longer
                    // gradient comes back with two.
                    putInt("${key}_color1", wallpaper.colors[0].toArgb())
                    putInt("${key}_color2", wallpaper.colors[1].toArgb())
                    putString("${key}_gradient_name", wallpaper.name)
                }
                is ChatWallpaper.EmojiPattern -> {
                    putString("${key}_type", "emoji")
                    putString("${key}_emoji", wallpaper.emoji)
                    putInt("${key}_bgcolor", wallpaper.backgroundColor.toArgb())
                }
                is ChatWallpaper.ImageWallpaper -> {
                    putString("${key}_type", "image")
                    // SharedPreferences cannot hold byte arrays, so the image is stored as Base64
                    // text and decoded in loadWallpaper.
                    putString("${key}_image", Base64.encodeToString(wallpaper.imageData, Base64.NO_WRAP))
                }
            }
            // apply() writes asynchronously and reports no failure to the caller.
            apply()
        }
    }

    /**
     * Returns null when no type is stored, the type is unknown, or image data is missing or
     * invalid Base64. Each null sends callers to the global wallpaper or to Default.
     */
    private fun loadWallpaper(key: String): ChatWallpaper? {
        val type = prefs.getString("${key}_type", null) ?: return null
        return when (type) {
            "default" -> ChatWallpaper.Default
            "solid" -> ChatWallpaper.SolidColor(
                Color(prefs.getInt("${key}_color", 0xFFE8E0D5.toInt()))
            )
            "gradient" -> {
                // These fallbacks equal the "Sunset" preset colors and apply when the type key
                // exists but a color key does not.
                val c1 = prefs.getInt("${key}_color1", 0xFFFF6B6B.toInt())
                val c2 = prefs.getInt("${key}_color2", 0xFFFFA500.toInt())
                val name = prefs.getString("${key}_gradient_name", "Custom") ?: "Custom"
                ChatWallpaper.Gradient(
                    colors = listOf(Color(c1), Color(c2)),
                    name = name
                )
            }
            "emoji" -> ChatWallpaper.EmojiPattern(
                emoji = prefs.getString("${key}_emoji", "\uD83D\uDCAC") ?: "\uD83D\uDCAC",
                backgroundColor = Color(prefs.getInt("${key}_bgcolor", 0xFFF0F0F0.toInt()))
            )
            "image" -> {
                val encoded = prefs.getString("${key}_image", null) ?: return null
                try {
                    val bytes = Base64.decode(encoded, Base64.NO_WRAP)
                    ChatWallpaper.ImageWallpaper(bytes)
                } catch (e: Exception) {
                    null
                }
            }
            else -> null
        }
    }

    /**
     * Runs during construction to seed the flow, so a missing or unreadable global entry yields
     * Default.
     */
    private fun loadGlobalWallpaper(): ChatWallpaper {
        return loadWallpaper("global") ?: ChatWallpaper.Default
    }

    /** Predefined solid colors */
    fun getSolidColorPresets(): List<Color> = listOf(
        Color(0xFFE8E0D5),  // Light beige
        Color(0xFFE3F2FD),  // Light blue
        Color(0xFFFCE4EC),  // Light pink
        Color(0xFFE8F5E9),  // Light green
        Color(0xFFFFF3E0),  // Light orange
        Color(0xFFF3E5F5),  // Light purple
        Color(0xFF1A237E),  // Dark indigo
        Color(0xFF121212),  // Near black
        Color(0xFFFFFFFF),  // White
        Color(0xFFECEFF1),  // Light blue grey
    )

    /** Predefined gradients */
    fun getGradientPresets(): List<ChatWallpaper.Gradient> = listOf(
        ChatWallpaper.Gradient(listOf(Color(0xFFFF6B6B), Color(0xFFFFA500)), "Sunset"),
        ChatWallpaper.Gradient(listOf(Color(0xFF4FC3F7), Color(0xFF1565C0)), "Ocean"),
        ChatWallpaper.Gradient(listOf(Color(0xFF81C784), Color(0xFF2E7D32)), "Forest"),
        ChatWallpaper.Gradient(listOf(Color(0xFF303F9F), Color(0xFF1A237E)), "Night Sky"),
        ChatWallpaper.Gradient(listOf(Color(0xFF7B68EE), Color(0xFFFF69B4)), "Aurora"),
        ChatWallpaper.Gradient(listOf(Color(0xFFFF4500), Color(0xFFFF6347)), "Fire"),
    )

    /** Emoji pattern presets */
    fun getEmojiPresets(): List<String> = listOf(
        "\uD83D\uDCAC", "\u2764\uFE0F", "\uD83C\uDF38", "\u2728", "\uD83C\uDF0A", "\uD83C\uDFB5"
    )
}
