/*
 * Launches MainActivity for a stored identity, dismisses the backup prompt and opens the Map tab,
 * then checks tiles and search through osmdroid's MapView and the Compose tree. Native graphics
 * mode lets the map really draw into a bitmap, and centerTileDrawn reports whether the tile under
 * the map's center has reached the tile cache. The waitFor and tap helpers advance the main
 * looper's clock by 50 ms per poll. The first test downloads Gridville and draws its tiles inside
 * MapsStandIn.stopped; the second downloads Gridville's street index, then searches and recreates
 * the activity.
 */
package com.jalvodor.messenger.ui.screens

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.R
import com.jalvodor.messenger.data.model.RegionDownloadState
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.vps.RelayStandIn
import com.jalvodor.messenger.service.MapStorageManager
import com.jalvodor.messenger.service.MapsStandIn
import com.jalvodor.messenger.service.MlKitStart
import com.jalvodor.messenger.service.OfflineStreetDatabase
import com.jalvodor.messenger.ui.MainActivity
import com.jalvodor.messenger.ui.viewmodel.MainViewModelJoin
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.MapTileIndex
import org.osmdroid.views.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** The started app's Map tab: its tiles online and from a download, and its search, over the map stand-in (stubs/maps). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Depth-first search of the view tree for the first MapView, or null if none is attached.
     */
    private fun View.mapView(): MapView? = this as? MapView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.mapView() }

    /** Draws [activity]'s map (letting the main looper run); true once the tile under its center is drawn. */
    private fun centerTileDrawn(activity: Activity): Boolean {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // A map not yet laid out has width 0 and can't be drawn, so the poll returns false and
        // tries again.
        val map = activity.window.decorView.mapView()?.takeIf { it.width > 0 } ?: return false
        // Drawing into an offscreen ARGB bitmap makes the map ask for its visible tiles.
        map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)))
        val zoom = map.zoomLevelDouble.toInt()
        val tiles = MapView.getTileSystem()
        // The zoom is truncated before tile coordinates are taken: a zoom of 12.7 becomes 12, and
        // the center's x and y tiles are computed at zoom 12.
        val center = MapTileIndex.getTileIndex(zoom, tiles.getTileXFromLongitude(map.mapCenter.longitude, zoom), tiles.getTileYFromLatitude(map.mapCenter.latitude, zoom))
        // A cache hit means the center tile was loaded, not merely requested.
        return map.tileProvider.tileCache.getMapTile(center) != null
    }

    @Test
    fun mapTabShowsTheDownloadedTilesWithTheServerStopped() {
        MapsStandIn.ensure()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val vm = MapsStandIn.mapViewModel(context)
        // The download can start only after the asynchronously loaded region list contains
        // Gridville.
        compose.waitUntil(60_000) { vm.regions.value.any { it.id == "gridville" } }
        vm.downloadRegion(vm.regions.value.first { it.id == "gridville" })
        compose.waitUntil(60_000) { vm.getRegionState("gridville") == RegionDownloadState.DOWNLOADED }
        // The user is in Gridville: the Map tab centres there.
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The fix is stamped with the current time rather than left at zero.
        shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 47.205; longitude = 8.505; time = System.currentTimeMillis() }
        )

        // Inside stopped, the tile under Gridville can only come from the download; use closes the
        // scenario before the block ends.
        MapsStandIn.stopped {
            startedAppOnTheMapTab(context).use { app ->
                // Drawing the map asks for its tiles; the one under Gridville comes from the download.
                app.onActivity { compose.waitUntil(60_000) { centerTileDrawn(it) } }
            }
        }
    }

    /** Waits for [shown], letting the main looper's clock run (the launch screen waits on it). */
    private fun waitFor(shown: String) = compose.waitUntil(10_000) {
        // Advancing the clock 50 ms per poll lets delayed posts run, and 10 000 ms bounds the
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        compose.onAllNodes(hasText(shown)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Waits for the label, then clicks the first clickable node with it, since the same text can
     * sit on several nodes.
     */
    private fun tap(label: String) = waitFor(label).also { compose.onAllNodes(hasText(label) and hasClickAction()).onFirst().performClick() }

    /** The app started for Ana (a stored identity), on its Map tab. */
    private fun startedAppOnTheMapTab(context: Context): ActivityScenario<MainActivity> {
        RelayStandIn.ensure()
        MlKitStart.run()
        // The identity is stored before launch, so MainActivity starts with Ana already set up.
        MainViewModelJoin.storeIdentity(context, CryptoManager().apply { generateKeyPair() }, "Ana")
        return ActivityScenario.launch(MainActivity::class.java).also {
            // The backup prompt is dismissed before the bottom navigation is tapped.
            tap(context.getString(R.string.backup_prompt_later))
            tap(context.getString(R.string.bottom_nav_map))
        }
    }

    @Test
    fun searchOpenedFromTheMapTabFindsAStreetAndACategoryWithNoMatchFindsNone() {
        MapsStandIn.ensure()
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Gridville's street index on the device: "Birch" is then a street found offline.
        val streets = OfflineStreetDatabase(context, MapStorageManager(context)).apply { downloadIndex("gridville") }
        // The index downloads asynchronously, and the search relies on it being available.
        compose.waitUntil(60_000) { streets.isAvailable("gridville") }

        startedAppOnTheMapTab(context).use { app ->
            // The Map tab draws its tiles from the map server.
            app.onActivity { compose.waitUntil(60_000) { centerTileDrawn(it) } }
            tap(context.getString(R.string.maps_search_hint))
            // onNode needs exactly one editable node here, which is the search field.
            compose.onNode(hasSetTextAction()).performTextInput("Birch")
            waitFor("Birch Street")
            // Recreated (a turned screen), the activity composes the open search screen at once; its
            // field asks for focus with the field in place.
            app.recreate()
            // After recreation the result must show again without retyping.
            waitFor("Birch Street")

            // The field emptied, then a category no place of Gridville has.
            compose.onNode(hasSetTextAction()).performTextClearance()
            // tap waits for the "Hotel" category to show once the field is empty, then clicks it.
            tap("Hotel")
            // The no-results text shows that the category search ran and matched nothing in
            // Gridville.
            waitFor(context.getString(R.string.map_search_no_results))
        }
    }
}
