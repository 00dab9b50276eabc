/*
 * Draws the filter chip for the group type at a list index. Each type gets its own icon and
 * selected color, and the chip shows as selected when its type equals the current filter. A click
 * sends that type to the filter callback through a remembered FilterChipSelectAction.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Shield
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jalvodor.messenger.ui.theme.OSHIGreen
import com.jalvodor.messenger.ui.theme.OSHIRed
import com.jalvodor.messenger.ui.viewmodel.GroupType

/** `items()` 렌더 콘텐츠 (= LazyItemScope.(Int) -> Unit). */
internal class FilterChipsItemContent(
    private val items: Array<GroupType>,
    private val selectedFilter: GroupType?,
    private val onFilterSelected: (GroupType?) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val type = items[index]

        val label = type.displayName
        // Both this `when` and the color `when` are expressions over the three GroupType values,
        // so a new type won't compile until each mapping covers it.
        val icon = when (type) {
            GroupType.PUBLIC       -> Icons.Default.Public
            GroupType.COLLABORATIVE -> Icons.Default.Group
            GroupType.ADMIN_ONLY   -> Icons.Default.Shield
        }
        val selectedColor = when (type) {
            GroupType.PUBLIC       -> OSHIGreen
            GroupType.COLLABORATIVE -> GroupBrandColor
            GroupType.ADMIN_ONLY   -> OSHIRed
        }
        // A null filter means the All chip is active, so no type chip is selected in that case.
        val isSelected = selectedFilter == type
        val onClick = remember(onFilterSelected, type) {
            FilterChipSelectAction(onFilterSelected, type)
        }

        ModernFilterChip(
            label = label,
            icon = icon,
            selectedColor = selectedColor,
            isSelected = isSelected,
            onClick = onClick,
        )
    }
}
