/*
 * Drives Robolectric's NSD shadow so that a mesh service registered in this test looks discovered
 * and resolved. The registered info goes to every discovery listener of the mesh service type. It
 * then gets the loopback host and goes to the resolve listeners.
 */
package com.jalvodor.messenger.network.mesh

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.InetAddress
import org.robolectric.Shadows.shadowOf

/**
 * Plays the network's part for meshes started in one test: every discoverer finds the NSD service
 * registered under [serviceName], resolved on loopback.
 */
fun announceOnLoopback(context: Context, serviceName: String) {
    val nsd = shadowOf(context.getSystemService(NsdManager::class.java))
    val query = NsdServiceInfo().apply { this.serviceName = serviceName; serviceType = CrossPlatformMesh.NSD_SERVICE_TYPE }
    val info = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(query))!!
    nsd.getDiscoveryListeners(CrossPlatformMesh.NSD_SERVICE_TYPE)!!.forEach { it.onServiceFound(info) }
    info.host = InetAddress.getLoopbackAddress()
    nsd.getResolveListeners(info)!!.forEach { it.onServiceResolved(info) }
}
