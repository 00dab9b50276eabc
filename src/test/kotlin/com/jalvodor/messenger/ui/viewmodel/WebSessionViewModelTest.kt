package com.jalvodor.messenger.ui.viewmodel

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.web.WebConnectionState
import com.jalvodor.messenger.network.web.WebRelayStandIn
import com.jalvodor.messenger.network.web.WebSessionManager
import com.jalvodor.messenger.ui.awaitOnMain
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebSessionViewModelTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun webSessionIsCreatedAndCleared() {
        val relayUrl = WebRelayStandIn.ensure()
        val manager = WebSessionManager(context, CryptoManager().apply { generateKeyPair() })
        val viewModel = WebSessionViewModel(manager)

        viewModel.linkBrowser()
        assertNotNull(viewModel.pairingQr.value)
        // The browser scans the pairing code and hands it to the relay.
        val pairing = JSONObject().put("type", "browser_pair").put("pairing_data", manager.qrCodeData.value)
            .put("browser", "Firefox").put("os", "Linux")
        val browser = OkHttpClient().newWebSocket(Request.Builder().url(relayUrl).build(), object : WebSocketListener() {})
        browser.send(pairing.toString())

        val connected = awaitOnMain { viewModel.connectionState.value as? WebConnectionState.Connected }
        assertEquals("Firefox", connected.session.deviceName)
        val listed = awaitOnMain { viewModel.activeSessions.value.singleOrNull() }
        assertEquals(connected.session.sessionId, listed.sessionId)

        viewModel.terminateAllSessions()
        awaitOnMain { viewModel.activeSessions.value.takeIf { it.isEmpty() } }
        awaitOnMain { viewModel.connectionState.value as? WebConnectionState.Disconnected }
        assertEquals(null, viewModel.pairingQr.value)
        browser.close(1000, null)
    }
}
