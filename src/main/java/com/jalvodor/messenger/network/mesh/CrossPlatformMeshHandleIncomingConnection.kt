package com.jalvodor.messenger.network.mesh

import android.util.Log
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

private const val TAG = "CrossPlatformMesh"

fun CrossPlatformMesh.readIncomingLoop(
    scope: CoroutineScope,
    socket: Socket
) {
    try {
        val input = DataInputStream(socket.getInputStream())
        val output = DataOutputStream(socket.getOutputStream())
        
        while (scope.isActive && socket.isConnected) {
            // Each message is a 4-byte big-endian length followed by that many bytes.
            val length = input.readInt()
            
            // Lengths of zero, negative or over 1 MiB are skipped without reading a body, so the
            // next readInt starts at those leftover bytes.
            if (length > 0 && length <= 1024 * 1024) {  // Max 1MB msg
                val buffer = ByteArray(length)
                input.readFully(buffer)
                
                // Process message
                handleReceivedData(buffer, socket, output)
            }
        }
    } catch (e: Exception) {
        Log.d(TAG, "Connection closed: ${e.message}")
        // Reached on any read error, including the EOF that ends a normal close.
        cleanupDeadConnection(socket)
    }
}
