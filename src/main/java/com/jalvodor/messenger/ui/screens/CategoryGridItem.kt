/*
 * Pairs a POI category with the label and icon that show it in a grid.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector
import com.jalvodor.messenger.data.model.POICategory

data class CategoryGridItem(
    val category: POICategory,
    val label: String,
    val icon: ImageVector
)
