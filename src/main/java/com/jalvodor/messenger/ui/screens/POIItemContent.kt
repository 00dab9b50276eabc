/*
 * Draws one point-of-interest search result for each lazy-list index. Its click runs a remembered
 * handler built from the point, the view model, the keyboard controller and the selection
 * callback.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.jalvodor.messenger.data.model.MapPOI
import com.jalvodor.messenger.ui.viewmodel.MapViewModel

class POIItemContent(
    private val items: List<MapPOI>,
    private val viewModel: MapViewModel,
    private val keyboardController: SoftwareKeyboardController,
    private val onPOISelected: Function1<MapPOI, Unit>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
		val poi = this.items[index]
		POIResultItem(
			poi = poi,
			onClick = remember(poi, viewModel, keyboardController, onPOISelected) {
				POIResultClick(viewModel, poi, keyboardController, onPOISelected)
			}
		)
	}
}
