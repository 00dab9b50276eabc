/*
 * Hosts MapRegionDownloadScreen on a ComponentActivity that Robolectric builds, since
 * createEmptyComposeRule launches no activity of its own. The screen is driven by a map view model
 * from MapsStandIn over a real MapStorageManager. The test waits for Gridville in the region list,
 * taps Download, waits for the Downloaded mark and then checks the storage directly.
 */
package com.jalvodor.messenger.ui.screens

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.service.MapStorageManager
import com.jalvodor.messenger.service.MapsStandIn
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapRegionDownloadScreenTest {
    // The app's manifest declares no ComponentActivity, so the screen is set on one built here.
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun downloadButtonStoresRegionAndShowsItDownloaded() {
        MapsStandIn.ensure()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val storage = MapStorageManager(context)
        val vm = MapsStandIn.mapViewModel(context, storage)

        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { MapRegionDownloadScreen(onBack = {}, viewModel = vm) }
        // Regions arrive asynchronously, so Download is tapped only once Gridville is listed,
        // within 60 000 ms.
        compose.waitUntil(60_000) { compose.onAllNodesWithText("Gridville").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Download").performClick()
        compose.waitUntil(60_000) { compose.onAllNodesWithContentDescription("Downloaded").fetchSemanticsNodes().isNotEmpty() }

        // Checked through the same storage the view model was given, by the region id "gridville"
        // rather than its display name.
        assertTrue(storage.isRegionDownloaded("gridville"))
    }
}
