package com.jalvodor.messenger.network.mesh

import android.util.Log
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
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
            
            // A zero length carries no body; a negative length or one over 1 MiB ends the
            // connection, since its body cannot be consumed safely.
            if (length > 0 && length <= 1024 * 1024) {  // Max 1MB msg
                val buffer = ByteArray(length)
                input.readFully(buffer)
                
                // Process message
                handleReceivedData(buffer, socket, output)
            } else if (length != 0) {
                throw IOException("Invalid frame length: $length")
            }
        }
    } catch (e: Exception) {
        Log.d(TAG, "Connection closed: ${e.message}")
        // Reached on any read error, including the EOF that ends a normal close.
        cleanupDeadConnection(socket)
    }
}
