/*
 * Exposes web-session state to the UI. Connection state and the session list pass straight through
 * from WebSessionManager, so the pairing QR bitmap is the only state this view model owns.
 * linkBrowser sets the QR before asking the manager to connect. terminateAllSessions clears it
 * after the sessions end, and terminateSession leaves it as it is.
 */
package com.jalvodor.messenger.ui.viewmodel

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import com.jalvodor.messenger.network.web.WebConnectionState
import com.jalvodor.messenger.network.web.WebSession
import com.jalvodor.messenger.network.web.WebSessionManager
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Web sessions: links a browser through a pairing QR code and the web relay, and lists and ends
 * the browser sessions of this account.
 */
@HiltViewModel
class WebSessionViewModel @Inject constructor(
    private val webSessionManager: WebSessionManager
) : ViewModel() {

    /**
     * The very StateFlow the manager holds, assigned by reference, so its values change only as
     * the manager updates it.
     */
    val connectionState: StateFlow<WebConnectionState> = webSessionManager.connectionState

    val activeSessions: StateFlow<List<WebSession>> = webSessionManager.activeSessions

    /**
     * Null until linkBrowser runs, and null again after terminateAllSessions.
     */
    private val _pairingQr = MutableStateFlow<Bitmap?>(null)
    val pairingQr: StateFlow<Bitmap?> = _pairingQr.asStateFlow()

    /**
     * Shows a fresh pairing code and connects to the web relay, which reports the session once the
     * browser has scanned it.
     */
    fun linkBrowser() {
        _pairingQr.value = webSessionManager.generatePairingQR()
        webSessionManager.connectToWeb()
    }

    /**
     * Ends one session by its id; the pairing code stays as it was.
     */
    fun terminateSession(sessionId: String) {
        webSessionManager.terminateSession(sessionId)
    }

    /** Ends every browser session and drops the pairing code. */
    fun terminateAllSessions() {
        webSessionManager.terminateAllSessions()
        _pairingQr.value = null
    }
}
