/*
 * Draws one category filter chip for each lazy-list index. A chip is selected when the shared
 * selected-category state equals that item's category, and selected chips get a purple container
 * with a white label and icon.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.jalvodor.messenger.ui.theme.OSHIPurple
import com.jalvodor.messenger.ui.viewmodel.MapViewModel

class CategoryChipContent(
    private val items: List<CategoryChipItem>,
    private val viewModel: MapViewModel,
    private val selectedCategory: State<Any>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
		val item = this.items[index]
		// Reading the State value here makes this item recompose whenever the selected category
		// changes.
		val selected = this.selectedCategory.value == item.category
		FilterChip(
			selected = selected,
			onClick = remember(selected, viewModel, item) {
				CategoryChipClick(selected, viewModel, item)
			},
			label = CategoryChipLabel(item),
			leadingIcon = CategoryChipLeadingIcon(item),
			colors = FilterChipDefaults.filterChipColors(
				selectedContainerColor = OSHIPurple,
				selectedLabelColor = Color.White,
				selectedLeadingIconColor = Color.White
			)
		)
	}
}
