/*
 * Draws one street search result for each lazy-list index. Its remembered click handler is built
 * from the street, the view model, the keyboard controller and the point-of-interest selection
 * callback.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.jalvodor.messenger.data.model.MapPOI
import com.jalvodor.messenger.data.model.StreetResult
import com.jalvodor.messenger.ui.viewmodel.MapViewModel

class StreetItemContent(
    private val items: List<StreetResult>,
    private val viewModel: MapViewModel,
    private val keyboardController: SoftwareKeyboardController,
    private val onPOISelected: Function1<MapPOI, Unit>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
		val streetResult = this.items[index]
		StreetResultItem(
			street = streetResult,
			onClick = remember(streetResult, viewModel, keyboardController, onPOISelected) {
				StreetResultClick(streetResult, viewModel, keyboardController, onPOISelected)
			}
		)
	}
}
