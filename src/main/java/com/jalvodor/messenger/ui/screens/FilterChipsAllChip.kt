/*
 * Draws the list's leading "All" chip, which stands for having no type filter: it shows as
 * selected when the current filter is null, and a click passes null back to the filter callback.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.jalvodor.messenger.R
import com.jalvodor.messenger.ui.viewmodel.GroupType

/** "All" chip — uses the brand color. */
internal class FilterChipsAllChip(
    private val selectedFilter: GroupType?,
    private val onFilterSelected: (GroupType?) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // "All" chip — uses the brand color.
        val allLabel = stringResource(R.string.groups_filter_all)
        val allSelected = selectedFilter == null
        // Keyed on the callback only, so the same click lambda survives recompositions until the
        // callback itself changes.
        val allOnClick = remember(onFilterSelected) { { onFilterSelected(null) } }
        ModernFilterChip(
            label = allLabel,
            icon = null,
            selectedColor = GroupBrandColor,
            isSelected = allSelected,
            onClick = allOnClick,
        )
    }
}
