/*
 * Renders one map-region row of a lazy list by merging live download progress with the view
 * model's stored state for that region. Each call takes the region at the index and prefers an
 * in-flight progress entry's state over the view model's query for map, routing and street data.
 * It then builds remembered action objects and hands everything to RegionItem. The delete action
 * receives the shared confirmation state instead of the view model.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.jalvodor.messenger.data.model.MapRegion
import com.jalvodor.messenger.data.model.RegionDownloadProgress
import com.jalvodor.messenger.data.model.RoutingDownloadProgress
import com.jalvodor.messenger.data.model.StreetDownloadProgress
import com.jalvodor.messenger.ui.viewmodel.MapViewModel

internal class MapRegionItemContent(
    private val items: List<MapRegion>,
    private val viewModel: MapViewModel,
    private val downloadProgress: State<Map<String, RegionDownloadProgress>>,
    private val routingProgress: State<Map<String, RoutingDownloadProgress>>,
    private val streetProgress: State<Map<String, StreetDownloadProgress>>,
    private val deleteConfirmRegion: MutableState<MapRegion?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val region = items[index]
        // Reading through .value ties this row to the progress map, so a change to it recomposes
        // the row.
        val progress = downloadProgress.value[region.id]
        // A progress entry for this region id wins. A region with no active download has no entry
        // and falls back to getRegionState.
        val state = progress?.state ?: viewModel.getRegionState(region.id)
        val rProgress = routingProgress.value[region.id]
        val routingState = rProgress?.state ?: viewModel.getRoutingState(region.id)
        val hasRouting = viewModel.hasRoutingAvailable(region.id)
        val routingInfo = viewModel.getRoutingFileInfo(region.id)
        val sProgress = streetProgress.value[region.id]
        val streetState = sProgress?.state ?: viewModel.getStreetState(region.id)
        val streetSize = viewModel.getStreetIndexSizeFormatted(region.id)
        // Keyed on view model and region, so each action object is rebuilt only when one of them
        // changes and is reused across other recompositions.
        val onDownload = remember(viewModel, region) { RegionDownloadAction(viewModel, region) }
        // Only the region is a key here; the confirmation state is passed in but does not cause a
        // rebuild.
        val onDelete = remember(region) { RegionDeleteAction(region, deleteConfirmRegion) }
        val onRoutingDownload = remember(viewModel, region) { RoutingDownloadAction(viewModel, region) }
        val onRoutingCancel = remember(viewModel, region) { RoutingCancelAction(viewModel, region) }
        val onStreetDownload = remember(viewModel, region) { StreetDownloadAction(viewModel, region) }
        val onStreetCancel = remember(viewModel, region) { StreetCancelAction(viewModel, region) }
        RegionItem(
            region = region,
            state = state,
            progress = progress,
            onDownload = onDownload,
            onDelete = onDelete,
            routingState = routingState,
            routingProgress = rProgress,
            hasRouting = hasRouting,
            routingSize = routingInfo?.sizeFormatted ?: "",
            onRoutingDownload = onRoutingDownload,
            onRoutingCancel = onRoutingCancel,
            streetState = streetState,
            streetProgress = sProgress,
            streetSize = streetSize,
            onStreetDownload = onStreetDownload,
            onStreetCancel = onStreetCancel,
        )
    }
}
