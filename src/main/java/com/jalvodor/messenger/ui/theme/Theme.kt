/*
 * Defines the four brand colours and the composable theme that wraps the app's content in Material
 * 3 with them. The same four colours fill primary, secondary, tertiary and error in both the dark
 * and the light scheme, and every other colour role keeps Material's defaults for that mode.
 */
package com.jalvodor.messenger.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Brand colour: primary actions, icons and highlights. */
val OSHIPurple = Color(0xFF7B2CBF)

/** Positive states: online, public, enabled. */
val OSHIGreen = Color(0xFF2E7D32)

/** Warnings and attention items. */
val OSHIOrange = Color(0xFFEF6C00)

/** Destructive and restricted states. */
val OSHIRed = Color(0xFFD32F2F)

/**
 * The app's Material 3 theme: the brand purple as primary colour, light or dark as the system is.
 */
@Composable
fun OSHITheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read during composition, so a change of the system mode recomposes
    // with the other scheme.
    val colorScheme = if (isSystemInDarkTheme()) {
        darkColorScheme(primary = OSHIPurple, secondary = OSHIGreen, tertiary = OSHIOrange, error = OSHIRed)
    } else {
        lightColorScheme(primary = OSHIPurple, secondary = OSHIGreen, tertiary = OSHIOrange, error = OSHIRed)
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
