package com.jalvodor.messenger.ui.screens

import androidx.compose.runtime.MutableState
import com.jalvodor.messenger.data.model.MapRegion
import com.jalvodor.messenger.ui.viewmodel.MapViewModel

/** Starts downloading the region's map. */
internal class RegionDownloadAction(
    private val viewModel: MapViewModel,
    private val region: MapRegion,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.downloadRegion(region)
    }
}

/** Asks for confirmation before the region is deleted: the dialog acts on deleteConfirmRegion. */
internal class RegionDeleteAction(
    private val region: MapRegion,
    private val deleteConfirmRegion: MutableState<MapRegion?>,
) : Function0<Unit> {
    override fun invoke() {
        deleteConfirmRegion.value = region
    }
}

/** Starts downloading the region's routing data. */
internal class RoutingDownloadAction(
    private val viewModel: MapViewModel,
    private val region: MapRegion,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.downloadRouting(region.id)
    }
}

/** Drops the region's routing data, whether still downloading or downloaded. */
internal class RoutingCancelAction(
    private val viewModel: MapViewModel,
    private val region: MapRegion,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.deleteRouting(region.id)
    }
}

/** Starts downloading the region's street index. */
internal class StreetDownloadAction(
    private val viewModel: MapViewModel,
    private val region: MapRegion,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.downloadStreetIndex(region.id)
    }
}

/** Stops or removes the region's street index. */
internal class StreetCancelAction(
    private val viewModel: MapViewModel,
    private val region: MapRegion,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.deleteStreetIndex(region.id)
    }
}
