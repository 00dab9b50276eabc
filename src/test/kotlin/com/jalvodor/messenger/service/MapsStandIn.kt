/*
 * Gives map tests a tile server on loopback and helpers around it. ensure first does a main-thread
 * PNG decode, then either keeps the URL already in oshi.maps.url or launches the server as a child
 * JVM and publishes its URL once the port accepts connections. mapViewModel builds the map stack
 * over one storage manager, and stopped points the app at a dead port for the length of a block,
 * restoring the property afterwards.
 */
package com.jalvodor.messenger.service

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.jalvodor.messenger.ui.viewmodel.MapViewModel
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * Points the app at the map stand-in (stubs/maps) on loopback: the one that `oshi.maps.url` names,
 * or else one started here, once per test JVM, on a free port. It also readies the host for the
 * map's tiles (see [decodeOnMain]).
 */
object MapsStandIn {
    /**
     * Locks the object, so concurrent callers cannot both launch a server; the later one sees the
     * property the first one set.
     */
    @Synchronized
    fun ensure() {
        // Comes before the early return, so the decode happens on every call, even when a server
        // already runs.
        decodeOnMain()
        if (System.getProperty("oshi.maps.url") != null) return
        // Binding port 0 and closing at once gives a loopback port that is free for the child to
        // take.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Runs MapServer.java directly as a single-file source program, headless, with the port as
        // its only argument; its output and errors go to the log file.
        val server = ProcessBuilder(java, "-Djava.awt.headless=true", "stubs/maps/MapServer.java", port.toString())
            .redirectErrorStream(true)
            .redirectOutput(File("target/maps-stand-in.log"))
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
        // Up to 300 connection attempts 100 ms apart, about 30 s, before giving up.
        repeat(300) {
            try {
                Socket(InetAddress.getLoopbackAddress(), port).close()
                System.setProperty("oshi.maps.url", "http://127.0.0.1:$port")
                return
            } catch (_: java.io.IOException) {
                // A child that has exited fails at once instead of waiting out the attempts.
                check(server.isAlive) { "map stand-in exited; see target/maps-stand-in.log" }
                Thread.sleep(100)
            }
        }
        error("map stand-in did not open port $port")
    }

    /**
     * Decodes a PNG file on the main thread (the caller's, as Robolectric runs tests and the start):
     * under native graphics, a JVM whose first file decode runs on osmdroid's tile thread aborts
     * (`JniConstants: Class not found: java/nio/FloatBuffer`, in BitmapFactory.nativeIsSeekable).
     */
    private fun decodeOnMain() {
        val png = File.createTempFile("tile", ".png")
        // A 1×1 bitmap written as PNG is the smallest file that goes through the native decode.
        png.outputStream().use { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        BitmapFactory.decodeFile(png.path)
        png.delete()
    }

    /** The map tab's view model joined as Hilt joins it, its maps kept by [storage]. */
    fun mapViewModel(context: Context, storage: MapStorageManager = MapStorageManager(context)): MapViewModel {
        // All managers share [storage]; the maps manager and the view model each get their own
        // MapPOIDatabase over it.
        val routing = OfflineRoutingManager(context, storage)
        val streets = OfflineStreetDatabase(context, storage)
        val maps = OfflineMapManager(context, storage, MapPOIDatabase(context, storage), routing, streets)
        return MapViewModel(context, maps, MapPOIDatabase(context, storage), routing, streets)
    }

    /** Runs [block] with the map server stopped: the app pointed at a loopback port nothing listens on. */
    fun <T> stopped(block: () -> T): T {
        val url = System.getProperty("oshi.maps.url")
        // The probe socket is closed when use ends, so connections to this port are refused.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        System.setProperty("oshi.maps.url", "http://127.0.0.1:$port")
        try {
            return block()
        } finally {
            // Restores the earlier URL, or clears the property when there was none, even when
            // [block] throws.
            if (url == null) System.clearProperty("oshi.maps.url") else System.setProperty("oshi.maps.url", url)
        }
    }
}
