/*
 * Holds one place found by search: display title, subtitle and its coordinates.
 */
package com.jalvodor.messenger.ui.screens

data class GeoSuggestion(
    val title: String,
    val subtitle: String,
    val lat: Double,
    val lon: Double
)
