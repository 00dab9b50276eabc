/*
 * Holds one mesh route as a next hop, a hop count and a last-seen value.
 */
package com.jalvodor.messenger.network.mesh

data class RouteInfo(val nextHop: String, val hopCount: Int, val lastSeen: Long)
