/*
 * Lists travel modes, each mapped to an icon name, an emoji and an English label.
 */
package com.jalvodor.messenger.data.model

enum class TransportMode {
    walking, driving, transit;

    val icon: String
        get() = when (this) {
            walking -> "figure.walk"
            driving -> "car.fill"
            transit -> "tram.fill"
        }

    val emoji: String
        get() = when (this) {
            // Emoji are written as UTF-16 surrogate pairs, since each lies outside the Basic
            // Multilingual Plane.
            walking -> "\uD83D\uDEB6"
            driving -> "\uD83D\uDE97"
            transit -> "\uD83D\uDE87"
        }

    val localizedName: String
        get() = when (this) {
            walking -> "Walking"
            driving -> "Driving"
            transit -> "Transit"
        }
}
