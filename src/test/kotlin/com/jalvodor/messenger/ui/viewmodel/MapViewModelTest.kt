package com.jalvodor.messenger.ui.viewmodel

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.data.model.RegionDownloadState
import com.jalvodor.messenger.data.model.RoutingDownloadState
import com.jalvodor.messenger.data.model.StreetDownloadState
import com.jalvodor.messenger.service.MapStorageManager
import com.jalvodor.messenger.service.MapsStandIn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.config.Configuration
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapViewModelTest {
    private lateinit var storage: MapStorageManager
    private lateinit var vm: MapViewModel

    @Before
    fun setUp() {
        MapsStandIn.ensure()
        val context = ApplicationProvider.getApplicationContext<Context>()
        storage = MapStorageManager(context)
        vm = MapsStandIn.mapViewModel(context, storage)
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    @Test
    fun downloadedRegionIsListedWithItsSizeAndPOIsAndDeleteRemovesIt() {
        waitFor("manifest") { vm.regions.value.any { it.id == "gridville" } }
        val region = vm.regions.value.first { it.id == "gridville" }
        vm.downloadRegion(region)
        waitFor("download") { vm.downloadProgress.value["gridville"]?.state in setOf(RegionDownloadState.DOWNLOADED, RegionDownloadState.ERROR) }

        assertEquals(RegionDownloadState.DOWNLOADED, vm.getRegionState("gridville"))
        assertEquals(listOf("gridville"), storage.listDownloadedRegionIds())
        waitFor("storage") { vm.totalStorageUsed.value > 0 }
        assertEquals(storage.regionStorageUsed("gridville"), vm.totalStorageUsed.value)
        // The download's tiles lie in osmdroid's cache, where the map reads them.
        val tiles = File(Configuration.getInstance().osmdroidTileCache, "Mapnik").walk().filter { it.isFile }.toList()
        assertTrue(tiles.isNotEmpty())

        // The region's POIs are searchable offline
        vm.performSearch("bistro")
        waitFor("search") { vm.searchResults.value.isNotEmpty() }
        assertEquals(listOf("Grid Bistro" to "gridville"), vm.searchResults.value.map { it.name to it.regionId })

        vm.deleteRegion("gridville")
        waitFor("delete") { vm.downloadProgress.value["gridville"]?.state == RegionDownloadState.NOT_DOWNLOADED }
        assertFalse(storage.isRegionDownloaded("gridville"))
        assertEquals(0L, storage.regionStorageUsed("gridville"))
        assertEquals(listOf<File>(), tiles.filter { it.exists() })
    }

    @Test
    fun searchOverDownloadedStreetIndexFindsNamedStreet() {
        vm.downloadStreetIndex("gridville")
        waitFor("street index") { vm.getStreetState("gridville") == StreetDownloadState.DOWNLOADED }
        assertNotNull(vm.getStreetIndexSizeFormatted("gridville"))

        vm.performSearch("maple")
        waitFor("search") { vm.streetResults.value.isNotEmpty() }
        val street = vm.streetResults.value.single()
        assertEquals("Maple Street", street.name)
        assertEquals("Gridville", street.city)

        vm.deleteStreetIndex("gridville")
        assertFalse(vm.hasStreetIndex("gridville"))
        assertNull(vm.getStreetIndexSizeFormatted("gridville"))
    }

    @Test
    fun streetIndexOfRegionTheServerLacksEndsInErrorWithNoIndex() {
        vm.downloadStreetIndex("atlantis")
        waitFor("failure") { vm.getStreetState("atlantis") == StreetDownloadState.ERROR }
        assertFalse(vm.hasStreetIndex("atlantis"))
        assertEquals(listOf<String>(), File(storage.mapsRoot, "streets").list()!!.toList())
    }

    @Test
    fun onlineRouteBetweenTwoPointsHasTheServersSteps() {
        vm.calculateRouteFromTo(47.2000, 8.5000, 47.2100, 8.5100)
        waitFor("route") { vm.activeRoute.value != null }
        val route = vm.activeRoute.value!!
        assertEquals(listOf("Head out on Oak Street", "Turn left onto Fifth Avenue", "Arrive at Fifth Avenue"),
            route.maneuvers.map { it.instruction })
        assertEquals(9, route.points.size)
        assertTrue(route.distance in 1800.0..1900.0)
    }

    @Test
    fun offlineRouteOverDownloadedRoutingDataFollowsTheStreetsWithTheServerStopped() {
        waitFor("routing manifest") { vm.getRoutingFileInfo("gridville") != null }
        vm.downloadRouting("gridville")
        waitFor("routing download") { vm.getRoutingState("gridville") in setOf(RoutingDownloadState.DOWNLOADED, RoutingDownloadState.ERROR) }
        assertEquals(RoutingDownloadState.DOWNLOADED, vm.getRoutingState("gridville"))

        MapsStandIn.stopped {
            vm.calculateRouteFromTo(47.2000, 8.5000, 47.2100, 8.5100)
            waitFor("route") { vm.activeRoute.value != null }
        }
        val route = vm.activeRoute.value!!
        // Four blocks along one street and four along another: every step runs along a street.
        assertEquals(9, route.points.size)
        assertTrue(route.points.zipWithNext().all { (a, b) -> a.lat == b.lat || a.lon == b.lon })
        assertEquals(listOf("depart", "turn", "arrive"), route.maneuvers.map { it.type.substringBefore('-') })
        assertTrue(route.distance in 1800.0..1900.0)
    }
}
