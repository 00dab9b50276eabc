/*
 * Click handlers for map search results and category chips, written as classes that implement
 * Function0<Unit> so each can be passed wherever a () -> Unit is expected. Each class keeps the
 * values it needs in fields. Result clicks do three things in order: update the view model's
 * selection, hide the soft keyboard, then pass the chosen point to the caller. The two slot
 * builders return composable lambdas for a chip's label and its leading icon.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.jalvodor.messenger.data.model.MapPOI
import com.jalvodor.messenger.data.model.StreetResult
import com.jalvodor.messenger.ui.viewmodel.MapViewModel

/**
 * Click on a place or address result: selects it on the map, hides the keyboard and reports it.
 */
internal class POIResultClick(
    private val viewModel: MapViewModel,
    private val poi: MapPOI,
    private val keyboardController: SoftwareKeyboardController,
    private val onPOISelected: (MapPOI) -> Unit,
) : Function0<Unit> {
    /**
     * The selection is made in the view model before the callback runs, so whatever onPOISelected
     * does next already sees the new selection.
     */
    override fun invoke() {
        viewModel.selectSearchResult(poi)
        keyboardController.hide()
        onPOISelected(poi)
    }
}

/**
 * Click on a street result: selects the street on the map, hides the keyboard and reports it as a
 * map point.
 */
internal class StreetResultClick(
    private val streetResult: StreetResult,
    private val viewModel: MapViewModel,
    private val keyboardController: SoftwareKeyboardController,
    private val onPOISelected: (MapPOI) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.selectStreetResult(streetResult)
        keyboardController.hide()
        // The street is converted with toMapPOI, so one MapPOI callback serves both kinds of
        // result.
        onPOISelected(streetResult.toMapPOI())
    }
}

/**
 * Click on a category chip: a selected chip clears the category search, any other runs it.
 */
internal class CategoryChipClick(
    private val selected: Boolean,
    private val viewModel: MapViewModel,
    private val item: CategoryChipItem,
) : Function0<Unit> {
    /**
     * The selected flag is captured when the handler is built, so a new handler is needed whenever
     * the chip's selection changes.
     */
    override fun invoke() {
        // This makes a chip a toggle: tapping the selected chip clears the category search, and
        // tapping any other chip searches by that chip's category.
        if (selected) viewModel.clearCategorySearch() else viewModel.searchByCategory(item.category)
    }
}

/** Label slot of a category chip. */
internal fun CategoryChipLabel(item: CategoryChipItem): @Composable () -> Unit = {
    Text(item.label, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
}

/** Leading icon slot of a category chip. */
internal fun CategoryChipLeadingIcon(item: CategoryChipItem): @Composable () -> Unit = {
    Icon(item.icon, null, modifier = Modifier.size(18.dp))
}
