package com.jalvodor.messenger.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.data.model.RegionDownloadState
import com.jalvodor.messenger.service.MapPOIDatabase
import com.jalvodor.messenger.service.MapStorageManager
import com.jalvodor.messenger.service.MapsStandIn
import com.jalvodor.messenger.service.OfflineMapManager
import com.jalvodor.messenger.service.OfflineRoutingManager
import com.jalvodor.messenger.service.OfflineStreetDatabase
import com.jalvodor.messenger.ui.viewmodel.MapViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.MapTileIndex
import org.osmdroid.views.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The map tab's map over the map stand-in (stubs/maps). */
@RunWith(RobolectricTestRunner::class)
class MapScreenTest {
    // The app's manifest declares no ComponentActivity, so the screen is set on one built here.
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun View.mapView(): MapView? = this as? MapView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.mapView() }

    @Test
    fun mapShowsTheDownloadedTilesWithTheServerStopped() {
        MapsStandIn.ensure()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val storage = MapStorageManager(context)
        val routing = OfflineRoutingManager(context, storage)
        val streets = OfflineStreetDatabase(context, storage)
        val vm = MapViewModel(context, OfflineMapManager(context, storage, MapPOIDatabase(context, storage), routing, streets), MapPOIDatabase(context, storage), routing, streets)
        compose.waitUntil(60_000) { vm.regions.value.any { it.id == "gridville" } }
        vm.downloadRegion(vm.regions.value.first { it.id == "gridville" })
        compose.waitUntil(60_000) { vm.getRegionState("gridville") == RegionDownloadState.DOWNLOADED }
        vm.updateMapCenter(47.205, 8.505)
        vm.updateMapZoom(13f)

        MapsStandIn.stopped {
            val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            activity.setContent { MapScreen({}, {}, {}, {}, {}, vm, null, null, null, null, false, null) }
            // Drawing the map asks for its tiles; the one under Gridville at zoom 13 comes from the download.
            compose.waitUntil(60_000) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                val map = activity.window.decorView.mapView()?.takeIf { it.width > 0 } ?: return@waitUntil false
                map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)))
                map.tileProvider.tileCache.getMapTile(MapTileIndex.getTileIndex(13, 4289, 2874)) != null
            }
        }
    }
}
