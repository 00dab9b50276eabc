/*
 * Starts the relay server from source as a child JVM on a free loopback port, unless oshi.vps.url
 * is already set. It publishes the relay's URL through system properties. Because it is
 * synchronized and returns early once the property exists, at most one relay starts per JVM.
 */
package com.jalvodor.messenger.network.vps

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * Points the app at the relay stand-in (stubs/relay) on loopback: the one that `oshi.vps.url`
 * names, or else one started here, once per test JVM, on a free port.
 */
object RelayStandIn {
    @Synchronized
    fun ensure() {
        if (System.getProperty("oshi.vps.url") != null) return
        // Binding port 0 and closing the socket picks a free port for the relay to take.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val relay = ProcessBuilder(java, "stubs/relay/RelayServer.java", port.toString())
            .redirectErrorStream(true)
            .redirectOutput(File("target/relay-stand-in.log"))
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { relay.destroy() })
        // Makes up to 300 tries 100 ms apart, about 30 s in all. The properties are set only once
        // a connection succeeds.
        repeat(300) {
            try {
                Socket(InetAddress.getLoopbackAddress(), port).close()
                System.setProperty("oshi.vps.url", "http://127.0.0.1:$port")
                System.setProperty("oshi.ipfs.gateway", "http://127.0.0.1:$port")
                return
            } catch (_: java.io.IOException) {
                // A relay that has exited fails at once, pointing to its log.
                check(relay.isAlive) { "relay stand-in exited; see target/relay-stand-in.log" }
                Thread.sleep(100)
            }
        }
        error("relay stand-in did not open port $port")
    }
}
