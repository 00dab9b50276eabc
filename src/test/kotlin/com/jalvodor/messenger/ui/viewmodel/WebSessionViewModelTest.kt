/*
 * Drives WebSessionViewModel against the local web relay that WebRelayStandIn.ensure() starts and
 * returns the URL of, with an OkHttp WebSocket playing the browser. Pairing is done by the browser
 * sending a "browser_pair" frame that carries the manager's qrCodeData; the manager then reports
 * Connected and lists the session. The second test also builds a MessageRepository with this
 * manager as its webSessionManager, so a message fetched from the relay is pushed to the browser,
 * and a "send_message" frame from the browser reaches the contact encrypted.
 */
package com.jalvodor.messenger.ui.viewmodel

import com.jalvodor.messenger.service.ScheduledCallManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.repository.MessageRepository
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.vps.RelayStandIn
import com.jalvodor.messenger.network.vps.VPSClient
import com.jalvodor.messenger.network.web.WebConnectionState
import com.jalvodor.messenger.network.web.WebRelayStandIn
import com.jalvodor.messenger.network.web.WebSessionManager
import com.jalvodor.messenger.service.GroupManager
import com.jalvodor.messenger.service.MessageActionsManager
import com.jalvodor.messenger.service.MessageReactionManager
import com.jalvodor.messenger.service.ProfileLinksManager
import com.jalvodor.messenger.service.TypingIndicatorManager
import com.jalvodor.messenger.ui.awaitOnMain
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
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

        // linkBrowser must run first: pairingQr is checked right after it, with no wait, and the
        // pairing frame carries manager.qrCodeData, not pairingQr.
        viewModel.linkBrowser()
        assertNotNull(viewModel.pairingQr.value)
        // The browser scans the pairing code and hands it to the relay.
        val pairing = JSONObject().put("type", "browser_pair").put("pairing_data", manager.qrCodeData.value)
            .put("browser", "Firefox").put("os", "Linux")
        // The listener is empty because this test reads nothing that the relay sends to the
        // browser.
        val browser = OkHttpClient().newWebSocket(Request.Builder().url(relayUrl).build(), object : WebSocketListener() {})
        browser.send(pairing.toString())

        val connected = awaitOnMain { viewModel.connectionState.value as? WebConnectionState.Connected }
        // The session's deviceName comes from the "browser" field of the pairing frame.
        assertEquals("Firefox", connected.session.deviceName)
        val listed = awaitOnMain { viewModel.activeSessions.value.singleOrNull() }
        // The same session id ties the listed session to the one reported in Connected.
        assertEquals(connected.session.sessionId, listed.sessionId)

        viewModel.terminateAllSessions()
        awaitOnMain { viewModel.activeSessions.value.takeIf { it.isEmpty() } }
        awaitOnMain { viewModel.connectionState.value as? WebConnectionState.Disconnected }
        // Ending all sessions also drops the pairing code.
        assertEquals(null, viewModel.pairingQr.value)
        // 1000 is the WebSocket normal-closure code.
        browser.close(1000, null)
    }

    @Test
    fun messagesReachTheLinkedBrowserAndTheBrowsersMessageReachesTheContact() {
        RelayStandIn.ensure()
        val relayUrl = WebRelayStandIn.ensure()
        val me = CryptoManager().apply { generateKeyPair() }
        val manager = WebSessionManager(context, me)
        val vps = VPSClient(me)
        val mesh = CrossPlatformMesh(context, 0)
        val database = AppDatabase.getInstance(context)
        // No reference to the repository is kept; the browser traffic below reaches it only
        // because it was given manager as its webSessionManager.
        MessageRepository(
            context, database, me, vps, mesh, GroupManager(context, me, vps, crossPlatformMesh = mesh), TypingIndicatorManager(context, me, vps),
            MessageActionsManager(context, me, vps), MessageReactionManager(context, me, vps, database),
            ScheduledCallManager(context, vps, database), profileLinksManager = ProfileLinksManager(context), webSessionManager = manager
        )
        val viewModel = WebSessionViewModel(manager)
        viewModel.linkBrowser()
        // Copy-on-write because OkHttp calls onMessage on its own thread while the test reads the
        // list on the main thread.
        val shown = CopyOnWriteArrayList<String>()
        val browser = OkHttpClient().newWebSocket(Request.Builder().url(relayUrl).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { shown += text }
        })
        browser.send(JSONObject().put("type", "browser_pair").put("pairing_data", manager.qrCodeData.value).toString())
        // Messages are sent only once the session is Connected; anything pushed earlier would have
        // no browser to go to.
        awaitOnMain { viewModel.connectionState.value as? WebConnectionState.Connected }
        val dana = CryptoManager().apply { generateKeyPair() }
        val danaKey = dana.exportPublicKeyBase64()

        // Dana sends through her own client to our public key.
        runBlocking { VPSClient(dana).sendMessage(me.exportPublicKeyBase64(), "are you home?") }
        // Each round fetches our inbox, which is how the relay message reaches the repository and
        // from there the browser; the wait ends when a browser frame contains the text.
        awaitOnMain(15_000) { runBlocking { vps.fetchMessages() }; shown.firstOrNull { "are you home?" in it } }

        browser.send(JSONObject().put("type", "send_message").put("recipient", danaKey).put("content", "in ten minutes").toString())
        // Dana has received nothing else, so her first fetched message must be the browser's
        // reply.
        val delivered = awaitOnMain(15_000) { runBlocking { VPSClient(dana).fetchMessages() }.firstOrNull() }
        assertEquals("in ten minutes", dana.decryptMessageToString(delivered.encryptedContent, delivered.senderPublicKey))
        // The browser also receives its own sent message back as a frame whose "message" object is
        // marked isFromMe.
        val sent = JSONObject(awaitOnMain { shown.firstOrNull { "in ten minutes" in it } }).getJSONObject("message")
        assertEquals(true, sent.getBoolean("isFromMe"))
        viewModel.terminateAllSessions()
        browser.close(1000, null)
    }
}
