package com.jalvodor.messenger.ui

import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.R
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.model.Contact
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.location.LiveDuration
import com.jalvodor.messenger.network.location.LocationMessage
import com.jalvodor.messenger.network.vps.RelayStandIn
import com.jalvodor.messenger.network.vps.VPSClient
import com.jalvodor.messenger.service.MapsStandIn
import com.jalvodor.messenger.service.MlKitStart
import com.jalvodor.messenger.ui.viewmodel.MainViewModelJoin
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A contact's live location as the started app gets it over the relay stand-in: opened from the
 * chat, the map names the place as sent and moves the contact's marker with each update.
 */
@RunWith(RobolectricTestRunner::class)
class SharedLiveLocationTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val ana = CryptoManager().apply { generateKeyPair() }
    private val dana = CryptoManager().apply { generateKeyPair() }

    @get:Rule(order = 0)
    val standIns = object : ExternalResource() {
        override fun before() {
            RelayStandIn.ensure()
            MapsStandIn.ensure()
            MlKitStart.run()
            MainViewModelJoin.storeIdentity(context, ana, "Ana")
            runBlocking {
                // The alias "Dana" is what the map header and danaAt match the marker title
                // against.
                AppDatabase.getInstance(context).contactDao().insert(Contact(publicKey = dana.exportPublicKey(), alias = "Dana"))
            }
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Each poll runs the main looper for 50 ms so posted work completes; it fails after 10 s.
     */
    private fun waitFor(shown: String) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        compose.onAllNodes(hasText(shown)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun fix(latitude: Double, longitude: Double) = Location(LocationManager.GPS_PROVIDER).also {
        it.latitude = latitude
        it.longitude = longitude
    }

    /**
     * Asserting the send result fails the test at the send itself rather than at a later timeout.
     */
    private fun sendFromDana(location: LocationMessage) =
        runBlocking { assertTrue(VPSClient(dana).sendMessage(ana.exportPublicKey(), location.toMessageString())) }

    /** The map the window shows. */
    private fun map(view: View = compose.activity.window.decorView): MapView? = when (view) {
        is MapView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { map(view.getChildAt(it)) }
        else -> null
    }

    /**
     * This gives an empty list while no map is in the window, so finds on it simply return null.
     */
    private fun markers() = map()?.overlays?.filterIsInstance<Marker>().orEmpty()

    /**
     * Coordinates are compared exactly, so a marker counts only at the very values sent, such as
     * 52.5200, 13.4050.
     */
    private fun danaAt(latitude: Double, longitude: Double) =
        markers().find { it.title == "Dana" && it.position.latitude == latitude && it.position.longitude == longitude }

    @Test
    fun liveLocationOpenedFromTheChatNamesThePlaceAndMovesWithUpdates() {
        // storeIdentity is called here without backupPromptDismissed, so the prompt shows first
        // and must be dismissed.
        waitFor(compose.activity.getString(R.string.backup_prompt_later))
        compose.onNodeWithText(compose.activity.getString(R.string.backup_prompt_later)).performClick()
        val start = LocationMessage.live(fix(52.5200, 13.4050), LiveDuration.FIFTEEN_MINUTES, "North gate, 50% shade")
        sendFromDana(start)

        compose.activity.pendingNavRoute = "chat/${encodeKeyForNav(dana.exportPublicKey())}"
        waitFor("North gate, 50% shade")
        compose.onNodeWithText("North gate, 50% shade").performClick()
        // The header joins the shared-location text for Dana and the live tag with " · ".
        waitFor(compose.activity.getString(R.string.maps_shared_location_of, "Dana") + " · " + compose.activity.getString(R.string.maps_live))
        awaitOnMain { markers().find { it.title == "North gate, 50% shade" } }
        awaitOnMain { danaAt(52.5200, 13.4050) }

        // Panned by hand, the map stays where it was taken while the marker moves.
        compose.runOnUiThread { map()!!.controller.setCenter(GeoPoint(48.1, 11.6)) }
        // The update reuses the start message's sessionId, so it belongs to the same live session;
        // the !! requires live() to have set one.
        sendFromDana(LocationMessage.liveUpdate(fix(52.5210, 13.4070), 600, start.sessionId!!))
        // The map looks for a newer position every five seconds.
        awaitOnMain(30_000) {
            // Each poll moves the compose clock by 1 s, so the five-second check runs within about
            // five polls.
            compose.mainClock.advanceTimeBy(1_000)
            danaAt(52.5210, 13.4070)
        }
        // The center must stay within 0.01 degrees of the hand-set 48.1 even after the marker
        // moved.
        assertEquals(48.1, map()!!.mapCenter.latitude, 0.01)
    }
}
