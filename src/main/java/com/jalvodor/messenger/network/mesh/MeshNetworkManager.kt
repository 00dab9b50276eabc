package com.jalvodor.messenger.network.mesh

import android.content.Context
import android.content.IntentFilter
import android.net.wifi.p2p.WifiP2pManager
import android.util.Base64
import android.util.Log
import androidx.core.content.ContextCompat
import com.jalvodor.messenger.network.encryption.CryptoManager
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * The app's view of the local mesh: peers reached over [CrossPlatformMesh], and [MeshMessage]s
 * whose payload is end-to-end encrypted for the recipient's public key.
 */
class MeshNetworkManager(
    private val context: Context,
    private val cryptoManager: CryptoManager,
    private val crossPlatformMesh: CrossPlatformMesh
) {
    companion object {
        private const val TAG = "MeshNetworkManager"

        /** Frame type a [MeshMessage] travels under on the cross-platform transport. */
        const val MESH_MESSAGE_TYPE = "MESH_MESSAGE"
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val messageCallbacks = CopyOnWriteArrayList<(MeshMessage) -> Unit>()
    private val wifiDirectReceiver = WifiDirectReceiver()
    private var receiverRegistered = false

    @get:JvmName("connectedPeersFlow")
    val connectedPeers: StateFlow<List<MeshPeer>> = crossPlatformMesh.connectedPeers
        .map { peers ->
            peers.map { MeshPeer(it.publicKey, it.publicKey, it.displayName, ConnectionType.CROSS_PLATFORM) }
        }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    val meshState: StateFlow<MeshState> = combine(crossPlatformMesh._isRunning, crossPlatformMesh.connectedPeers) { running, peers ->
        when {
            peers.isNotEmpty() -> MeshState.CONNECTED
            running -> MeshState.DISCOVERING
            else -> MeshState.IDLE
        }
    }.stateIn(scope, SharingStarted.Eagerly, MeshState.IDLE)

    init {
        crossPlatformMesh.addMessageCallback { message ->
            if (message.type == MESH_MESSAGE_TYPE) {
                receive(message)
            }
        }
    }

    fun getConnectedPeers(): StateFlow<List<MeshPeer>> = connectedPeers

    fun addMessageCallback(callback: (MeshMessage) -> Unit) {
        messageCallbacks.add(callback)
    }

    /**
     * Starts the mesh under this device's public key and listens for Wi-Fi Direct changes.
     */
    fun start(displayName: String) {
        crossPlatformMesh.start(cryptoManager.getPublicKeyString(), displayName)
        if (!receiverRegistered) {
            val filter = IntentFilter().apply {
                addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
                addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
            }
            ContextCompat.registerReceiver(context, wifiDirectReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            receiverRegistered = true
        }
    }

    fun stop() {
        if (receiverRegistered) {
            context.unregisterReceiver(wifiDirectReceiver)
            receiverRegistered = false
        }
        crossPlatformMesh.stop()
    }

    /**
     * Sends [message] to a directly connected peer, its payload sealed for [publicKey] unless the
     * message is marked unencrypted.
     *
     * @throws java.io.IOException when the peer is not connected or the write fails.
     */
    suspend fun sendMessageToPublicKey(publicKey: String, message: MeshMessage) {
        val payload = if (message.encrypted) {
            Base64.encodeToString(cryptoManager.encryptMessage(message.payload, publicKey), Base64.NO_WRAP)
        } else {
            message.payload
        }
        crossPlatformMesh.sendMessage(publicKey, message.copy(payload = payload).toJson(), MESH_MESSAGE_TYPE)
    }

    /**
     * Opens a received [MeshMessage] with the sending peer's key and hands it, in plain text, to
     * the callbacks; one that can't be read or opened is dropped.
     */
    private fun receive(frame: CrossPlatformMessage) {
        try {
            val message = MeshMessage.fromJson(frame.payload)
            val payload = if (message.encrypted) {
                cryptoManager.decryptMessageToString(Base64.decode(message.payload, Base64.NO_WRAP), frame.senderPublicKey)
            } else {
                message.payload
            }
            val opened = message.copy(payload = payload, encrypted = false)
            messageCallbacks.forEach { it(opened) }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Dropped mesh message from ${frame.senderPublicKey.take(8)}: ${e.message}")
        }
    }
}

// Simple JSON helpers
internal fun String.extractJsonString(key: String): String {
    // Takes the first match anywhere in the text; a missing key gives an empty string.
    val regex = """"$key"\s*:\s*"([^"]*)"""".toRegex()
    return regex.find(this)?.groupValues?.get(1) ?: ""
}

internal fun String.extractJsonLong(key: String): Long {
    // Only unsigned digits match, so a negative value or a missing key gives 0.
    val regex = """"$key"\s*:\s*(\d+)""".toRegex()
    return regex.find(this)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
}

internal fun String.extractJsonBoolean(key: String): Boolean {
    // A missing key gives false.
    val regex = """"$key"\s*:\s*(true|false)""".toRegex()
    return regex.find(this)?.groupValues?.get(1)?.toBoolean() ?: false
}
