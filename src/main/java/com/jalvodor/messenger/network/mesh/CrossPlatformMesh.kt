/*
 * Runs a local peer-to-peer transport. A TCP server accepts connections, while NSD registration
 * and discovery plus BLE advertising and scanning find nearby nodes. A resolved NSD service leads
 * to connectPeerRoutine. Every connection's frames go through handleReceivedData. Identity frames
 * bind a public key to its socket and stream in tcpConnections and outputStreams; other frames go
 * to the registered callbacks. Sends look up streams by public key, so a peer is reachable only
 * after its identity frame arrives. stop clears all connection state so that start can run again.
 */
package com.jalvodor.messenger.network.mesh

import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.ParcelUuid
import android.util.Log
import java.io.DataOutputStream
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Local mesh transport shared with peers on other platforms.
 *
 * Peers are found over BLE (presence only, no address) and NSD (address, port and public key in
 * the TXT record). Traffic runs over TCP: each frame is a 4-byte big-endian length followed by a
 * [CrossPlatformMessage] in JSON, and the first frame each side sends on a connection is its
 * identity.
 *
 * @param tcpPort port the TCP server listens on and NSD announces; 0 takes any free port.
 */
class CrossPlatformMesh(
    private val context: Context,
    private val tcpPort: Int = TCP_PORT
) {
    companion object {
        private const val TAG = "CrossPlatformMesh"
        /**
         * This is the default listen port, used when the constructor gets no other value.
         */
        const val TCP_PORT = 8765
        /**
         * Registration and discovery use the same type, so only nodes announcing it are seen.
         */
        const val NSD_SERVICE_TYPE = "_meshchat._tcp."
        /**
         * Advertising and the scan filter both use this UUID, so scan results only include nodes
         * that advertise it.
         */
        val SERVICE_UUID: UUID = UUID.fromString("49ef4357-b280-48ba-9342-d474fea921b8")
        private const val PLATFORM = "android"
        /**
         * Every message this node creates starts at hop 0 with this limit and lists only itself in
         * seenBy.
         */
        private const val MAX_HOPS = 3
        /**
         * Frames of this type go to groupAdCallbacks with only their payload, instead of going to
         * messageCallbacks.
         */
        private const val TYPE_PUBLIC_GROUP_AD = "PUBLIC_GROUP_AD"

        /** Seconds since 2001-01-01 UTC, the timestamp scale peers on the other platform use. */
        private fun referenceDateSeconds(): Double = System.currentTimeMillis() / 1000.0 - 978307200.0
    }

    /**
     * The IO dispatcher suits the blocking accept, read and write calls. SupervisorJob keeps one
     * failed reader or retry from cancelling the accept loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * This flag guards start and stop against repeated calls and ends the accept loop.
     */
    internal val _isRunning = MutableStateFlow(false)

    /** Peers with an open TCP connection. */
    internal val _connectedPeers = MutableStateFlow<List<CrossPlatformPeer>>(emptyList())
    /**
     * The getter is renamed on the JVM because its default name would clash with the
     * getConnectedPeers() function.
     */
    @get:JvmName("connectedPeersFlow")
    val connectedPeers: StateFlow<List<CrossPlatformPeer>> = _connectedPeers.asStateFlow()

    /** Peers found over BLE or NSD and not connected yet. */
    internal val _crossPlatformPeers = MutableStateFlow<List<CrossPlatformPeer>>(emptyList())

    /**
     * These maps are keyed by peer public key. outputStreams decides reachability and is where all
     * sends write.
     */
    internal val tcpConnections = ConcurrentHashMap<String, Socket>()
    internal val outputStreams = ConcurrentHashMap<String, DataOutputStream>()
    /**
     * Records peers that already received our identity, so that a repeated incoming identity is
     * not answered again.
     */
    internal val sentIdentityTo: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Copy-on-write lists let callbacks be added while reader coroutines iterate them.
     */
    private val messageCallbacks = CopyOnWriteArrayList<(CrossPlatformMessage) -> Unit>()
    private val groupAdCallbacks = CopyOnWriteArrayList<(String) -> Unit>()

    /**
     * Set by start. It fills sender fields, filters our own NSD announcement, and matches
     * addressed messages.
     */
    private var myPublicKey = ""
    private var myDisplayName = ""
    private var serverSocket: ServerSocket? = null

    /**
     * The service is looked up on every access and can be null, in which case the NSD calls are
     * skipped.
     */
    private val nsdManager: NsdManager?
        get() = context.getSystemService(Context.NSD_SERVICE) as? NsdManager
    /**
     * Kept so that stop unregisters the same listener object that registration used.
     */
    private var registrationListener: NsdManager.RegistrationListener? = null
    /**
     * Holds services whose resolve failed with FAILURE_ALREADY_ACTIVE. They are resolved again one
     * at a time as other resolves finish.
     */
    private val pendingResolves = ConcurrentLinkedQueue<NsdServiceInfo>()
    private var discoveryListener: NsdManager.DiscoveryListener? = null

    private val bluetoothAdapter
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    /**
     * The same instance must reach both startAdvertising and stopAdvertising.
     */
    private val advertiseCallback = CrossPlatformMeshAdvertiseCallback()

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // BLE only tells that a peer is near; its key and address come later over NSD and TCP,
            // so the device address stands in for the key until then.
            val address = result.device.address
            // The advertisement carries no name, so the scan record may lack one. The address is
            // then shown instead.
            val name = result.scanRecord?.deviceName ?: address
            val discovered = _crossPlatformPeers.value
            // Each address is listed once, and an address already used as a connection key is not
            // listed.
            if (discovered.none { it.publicKey == address } && !tcpConnections.containsKey(address)) {
                // BLE gives no IP or port, so those stay null and the platform stays "unknown".
                _crossPlatformPeers.value = discovered + CrossPlatformPeer(address, name, "unknown", null, null)
                Log.d(TAG, "📶 BLE peer nearby: $name")
            }
        }

        override fun onScanFailed(errorCode: Int) {
            Log.e(TAG, "❌ BLE scan failed: $errorCode")
            // The retry runs in the background so the Bluetooth callback thread is not blocked.
            scope.launch { retryScanAfterFailure() }
        }
    }

    /**
     * Starts the TCP server, announces this node over NSD and BLE, and starts looking for peers.
     */
    fun start(publicKey: String, displayName: String) {
        // A second start while running is ignored, keeping the first key and name.
        if (_isRunning.value) return
        myPublicKey = publicKey
        myDisplayName = displayName
        // Binding throws IOException when the port is taken. The running flag has not been set
        // yet, so start can be tried again.
        val server = ServerSocket(tcpPort)
        serverSocket = server
        _isRunning.value = true
        scope.launch {
            // accept blocks until a client connects. When stop closes the socket, accept throws
            // and the loop ends because the flag is already false.
            while (_isRunning.value && !server.isClosed) {
                try {
                    handleIncomingConnection(server.accept())
                } catch (e: IOException) {
                    if (_isRunning.value) Log.e(TAG, "❌ Accept failed: ${e.message}")
                }
            }
        }
        // localPort is announced rather than tcpPort, so a tcpPort of 0 still advertises the real
        // port.
        registerNSDService(server.localPort)
        startNSDDiscovery()
        startBLEAdvertising()
        startBLEScanning()
        Log.d(TAG, "🚀 Mesh started on port ${server.localPort}")
    }

    /**
     * Stops discovery and announcements and closes every connection.
     */
    fun stop() {
        if (!_isRunning.value) return
        // Clearing the flag before closing the server makes the accept loop treat the resulting
        // exception as a normal exit and not log it.
        _isRunning.value = false
        try {
            // All four shutdown calls share one try. The listeners are dropped below whether or
            // not any call threw.
            registrationListener?.let { nsdManager?.unregisterService(it) }
            discoveryListener?.let { nsdManager?.stopServiceDiscovery(it) }
            bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
            bluetoothAdapter?.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback)
        } catch (e: Exception) {
            Log.w(TAG, "Stopping discovery failed: ${e.message}")
        }
        registrationListener = null
        discoveryListener = null
        serverSocket?.close()
        serverSocket = null
        // runCatching lets every socket be closed even if one close throws.
        tcpConnections.values.forEach { runCatching { it.close() } }
        tcpConnections.clear()
        outputStreams.clear()
        sentIdentityTo.clear()
        _connectedPeers.value = emptyList()
        _crossPlatformPeers.value = emptyList()
    }

    /**
     * Returns the same read-only flow as connectedPeers.
     */
    fun getConnectedPeers(): StateFlow<List<CrossPlatformPeer>> = connectedPeers

    fun addMessageCallback(callback: (CrossPlatformMessage) -> Unit) {
        messageCallbacks.add(callback)
    }

    /**
     * Called with the JSON of each public group ad a peer broadcasts.
     */
    fun addGroupAdCallback(callback: (String) -> Unit) {
        groupAdCallbacks.add(callback)
    }

    /**
     * True when a TCP connection to the peer is open.
     */
    fun isPeerReachable(publicKey: String): Boolean = outputStreams.containsKey(publicKey)

    /**
     * Sends [content] to one directly connected peer. Callers pass the kind of message
     * ("TEXT_MESSAGE", "GROUP_UPDATE"...) as [messageId]; it goes out as the frame's type.
     *
     * @throws IOException when the peer is not connected or the write fails.
     */
    suspend fun sendMessage(recipientKey: String, content: String, messageId: String) {
        // messageId becomes the frame's type, and the frame's own ID is a new random UUID.
        val message = newMessage(messageId, recipientKey, content)
        withContext(Dispatchers.IO) {
            // A missing stream raises the same IOException type as a failed write, so callers
            // handle both cases the same way.
            val output = outputStreams[recipientKey]
                ?: throw IOException("Peer ${recipientKey.take(8)} not connected")
            sendFrame(recipientKey, output, message.toJSON())
        }
    }

    /**
     * Sends [content] to every connected peer in the background; a failed peer is dropped and
     * the others still get it.
     */
    fun broadcastToAllPeers(content: String, messageType: String) {
        // The JSON is built once for all peers. An empty recipient is what receivers accept as
        // addressed to everyone.
        val data = newMessage(messageType, "", content).toJSON()
        // The snapshot lets connections change during the loop. A peer cleaned up after the
        // snapshot gets a failed write, which is only logged.
        val targets = outputStreams.toMap()
        scope.launch {
            for ((publicKey, output) in targets) {
                try {
                    sendFrame(publicKey, output, data)
                } catch (e: IOException) {
                    Log.w(TAG, "Broadcast to ${publicKey.take(8)} failed: ${e.message}")
                }
            }
        }
    }

    /**
     * Every call makes a new random ID and a current timestamp on the peers' scale.
     */
    private fun newMessage(type: String, recipientKey: String, payload: String) = CrossPlatformMessage(
        id = UUID.randomUUID().toString(),
        type = type,
        senderPublicKey = myPublicKey,
        senderName = myDisplayName,
        recipientPublicKey = recipientKey,
        payload = payload,
        timestamp = referenceDateSeconds(),
        hopCount = 0,
        maxHops = MAX_HOPS,
        seenBy = listOf(myPublicKey),
        platform = PLATFORM
    )

    /**
     * Writes one length-prefixed frame; on failure the peer's connection is cleaned up and the
     * error rethrown.
     */
    private fun sendFrame(publicKey: String, output: DataOutputStream, data: ByteArray) {
        try {
            writeFrame(output, data)
        } catch (e: IOException) {
            // The socket is found by key, and cleanupDeadConnection then drops every key bound to
            // that socket.
            tcpConnections[publicKey]?.let { cleanupDeadConnection(it) }
            throw e
        }
    }

    private fun writeFrame(output: DataOutputStream, data: ByteArray) {
        // Locking on the stream keeps concurrent senders from interleaving a length with another
        // frame's body. writeInt is big-endian, so a 120-byte JSON goes out as 124 bytes.
        synchronized(output) {
            output.writeInt(data.size)
            output.write(data)
            output.flush()
        }
    }

    internal fun sendIdentity(output: DataOutputStream) {
        // The identity frame has an empty recipient and payload. The receiver only reads its
        // sender key, name and platform.
        writeFrame(output, newMessage(MessageType.IDENTITY_EXCHANGE.name, "", "").toJSON())
    }

    /**
     * Reads frames from [socket] in the background until it closes.
     */
    internal fun handleIncomingConnection(socket: Socket) {
        // Returns at once. The reader runs in scope until the socket fails or closes.
        scope.launch { readIncomingLoop(this, socket) }
    }

    /**
     * Handles one frame: an identity registers the peer on this socket (and is answered once),
     * and a message for this node or for everyone goes to the callbacks.
     */
    internal fun handleReceivedData(buffer: ByteArray, socket: Socket, output: DataOutputStream) {
        // An unreadable frame is dropped and the connection stays open.
        val message = CrossPlatformMessage.fromJSON(buffer)
        if (message == null) {
            Log.w(TAG, "Dropped unreadable frame of ${buffer.size} bytes")
            return
        }
        val sender = message.senderPublicKey
        when {
            message.type == MessageType.IDENTITY_EXCHANGE.name -> {
                // The connecting side already keeps a stream for this socket; a new socket from
                // the same peer replaces the old one's.
                if (tcpConnections.put(sender, socket) !== socket) {
                    outputStreams[sender] = output
                }
                val peer = CrossPlatformPeer(sender, message.senderName, message.platform,
                    socket.inetAddress?.hostAddress, socket.port)
                // The old entry for this key is replaced, so a repeated identity refreshes name
                // and address without adding a duplicate. update retries atomically against
                // concurrent changes.
                _connectedPeers.update { peers -> peers.filter { it.publicKey != sender } + peer }
                // Moves the peer from the discovered list to the connected list.
                _crossPlatformPeers.update { peers -> peers.filter { it.publicKey != sender } }
                Log.d(TAG, "🤝 Identity from ${message.senderName} (${message.platform})")
                // add is true only the first time for this key. The set is cleared on cleanup and
                // stop, so a reconnection gets a fresh reply.
                if (sentIdentityTo.add(sender)) {
                    sendIdentity(output)
                }
            }
            // An empty recipient means everyone. Frames for another key match no branch and are
            // dropped.
            message.recipientPublicKey.isEmpty() || message.recipientPublicKey == myPublicKey -> {
                if (message.type == TYPE_PUBLIC_GROUP_AD) {
                    groupAdCallbacks.forEach { it(message.payload) }
                } else {
                    // Callbacks run synchronously in the caller of this method, one after another.
                    messageCallbacks.forEach { it(message) }
                }
            }
        }
    }

    /**
     * Closes [socket] and forgets the peer it belonged to.
     */
    internal fun cleanupDeadConnection(socket: Socket) {
        runCatching { socket.close() }
        // A socket can be registered under more than one key if different identities arrived on
        // it, so every matching key is collected.
        val keys = tcpConnections.filterValues { it === socket }.keys
        for (key in keys) {
            // This two-argument remove drops the mapping only if it still points at this socket,
            // so a newer socket for the same key stays registered.
            tcpConnections.remove(key, socket)
            outputStreams.remove(key)
            sentIdentityTo.remove(key)
        }
        if (keys.isNotEmpty()) {
            _connectedPeers.update { peers -> peers.filter { it.publicKey !in keys } }
            Log.d(TAG, "🔌 Disconnected ${keys.size} peer(s)")
        }
    }

    private fun registerNSDService(port: Int) {
        val info = NsdServiceInfo().apply {
            // When the display name is empty, the service is named "mesh-" plus the first 8
            // characters of the key.
            serviceName = myDisplayName.ifEmpty { "mesh-${myPublicKey.take(8)}" }
            serviceType = NSD_SERVICE_TYPE
            this.port = port
            // These TXT attributes are read back in onServiceResolved on other nodes, and a
            // service without publicKey is ignored there.
            setAttribute("publicKey", myPublicKey)
            setAttribute("name", myDisplayName)
            setAttribute("platform", PLATFORM)
        }
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
                Log.d(TAG, "✅ NSD service registered: ${serviceInfo.serviceName}")
            }

            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                Log.e(TAG, "❌ NSD registration failed: $errorCode")
            }

            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {
                Log.d(TAG, "NSD service unregistered")
            }

            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                Log.e(TAG, "NSD unregistration failed: $errorCode")
            }
        }
        registrationListener = listener
        // Registration is asynchronous, and its result only reaches the listener's log lines.
        nsdManager?.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
    }

    internal fun startNSDDiscovery() {
        val manager = nsdManager ?: return
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {
                Log.d(TAG, "🔍 NSD discovery started")
            }

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                // Each resolve gets its own listener. An overlap rejected with
                // FAILURE_ALREADY_ACTIVE is queued by that listener.
                manager.resolveService(serviceInfo, resolveListener())
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                Log.d(TAG, "NSD service lost: ${serviceInfo.serviceName}")
            }

            override fun onDiscoveryStopped(serviceType: String) {
                Log.d(TAG, "NSD discovery stopped")
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.e(TAG, "❌ NSD discovery failed: $errorCode")
                scope.launch { retryDiscoveryAfterFailure() }
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.e(TAG, "NSD stop discovery failed: $errorCode")
            }
        }
        discoveryListener = listener
        // Discovery is asynchronous. The listener is kept so that stop can end discovery.
        manager.discoverServices(NSD_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
    }

    /**
     * Connects to a resolved service unless it is this node or a peer already connected.
     */
    private fun resolveListener() = object : NsdManager.ResolveListener {
        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
            Log.w(TAG, "NSD resolve failed for ${serviceInfo.serviceName}: $errorCode")
            // The service is retried later, when another resolve calls resolveNextPending.
            if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
                pendingResolves.add(serviceInfo)
                return
            }
            // Other failures drop the service but still advance the queue.
            resolveNextPending()
        }

        override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
            // The queue is advanced first, so it keeps draining even when this service is ignored
            // below.
            resolveNextPending()
            val attributes = serviceInfo.attributes
            // TXT values are bytes and are decoded as UTF-8. The public key is required.
            val publicKey = attributes["publicKey"]?.toString(Charsets.UTF_8) ?: return
            // This skips our own announcement and peers that already have a connection.
            if (publicKey == myPublicKey || tcpConnections.containsKey(publicKey)) return
            val peer = CrossPlatformPeer(
                publicKey = publicKey,
                displayName = attributes["name"]?.toString(Charsets.UTF_8) ?: serviceInfo.serviceName,
                platform = attributes["platform"]?.toString(Charsets.UTF_8) ?: "unknown",
                ipAddress = serviceInfo.host?.hostAddress,
                port = serviceInfo.port
            )
            // The peer is listed once, but a connection attempt is still launched below for every
            // resolve of an unconnected peer.
            if (_crossPlatformPeers.value.none { it.publicKey == publicKey }) {
                _crossPlatformPeers.value = _crossPlatformPeers.value + peer
            }
            scope.launch { connectPeerRoutine(peer) }
        }
    }

    private fun resolveNextPending() {
        // poll returns null on an empty queue, which ends the chain.
        val next = pendingResolves.poll() ?: return
        nsdManager?.resolveService(next, resolveListener())
    }

    private fun startBLEAdvertising() {
        try {
            val advertiser = bluetoothAdapter?.bluetoothLeAdvertiser ?: return
            // Advertising is non-connectable and carries only the UUID: it signals presence only,
            // and data flows over TCP.
            val settings = AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setConnectable(false)
                .build()
            val data = AdvertiseData.Builder()
                .addServiceUuid(ParcelUuid(SERVICE_UUID))
                .build()
            advertiser.startAdvertising(settings, data, advertiseCallback)
        } catch (e: SecurityException) {
            Log.e(TAG, "❌ BLE advertising not permitted: ${e.message}")
        }
    }

    internal fun startBLEScanning() {
        try {
            val scanner = bluetoothAdapter?.bluetoothLeScanner ?: return
            // Scanning uses the same UUID filter as advertising, so scanCallback only sees mesh
            // nodes.
            val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE_UUID)).build()
            val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build()
            scanner.startScan(listOf(filter), settings, scanCallback)
        } catch (e: SecurityException) {
            // As with advertising, a permission failure only disables BLE discovery.
            Log.e(TAG, "❌ BLE scan not permitted: ${e.message}")
        }
    }
}
