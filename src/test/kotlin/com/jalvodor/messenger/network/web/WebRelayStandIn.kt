/*
 * Starts the web relay server from source as a child JVM on a free loopback port, unless
 * oshi.web.url is already set, and returns its WebSocket URL. The property is set only once the
 * port accepts a connection, so later calls return it at once. Because the method is synchronized,
 * at most one relay starts per JVM.
 */
package com.jalvodor.messenger.network.web

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * Points web sessions at the web relay stand-in (stubs/webrelay) on loopback: the one that
 * `oshi.web.url` names, or else one started here, once per test JVM, on a free port.
 */
object WebRelayStandIn {
    @Synchronized
    fun ensure(): String {
        System.getProperty("oshi.web.url")?.let { return it }
        // Binding port 0 and closing the socket picks a free port for the relay to take.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val relay = ProcessBuilder(java, "stubs/webrelay/WebRelayServer.java", port.toString())
            .redirectErrorStream(true)
            .redirectOutput(File("target/webrelay-stand-in.log"))
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { relay.destroy() })
        // Gives up after 300 tries 100 ms apart, about 30 s. A relay that has exited fails at
        // once.
        repeat(300) {
            try {
                Socket(InetAddress.getLoopbackAddress(), port).close()
                return "ws://127.0.0.1:$port/ws".also { System.setProperty("oshi.web.url", it) }
            } catch (_: java.io.IOException) {
                check(relay.isAlive) { "web relay stand-in exited; see target/webrelay-stand-in.log" }
                Thread.sleep(100)
            }
        }
        error("web relay stand-in did not open port $port")
    }
}
