/*
 * Serializable latitude/longitude pair; both fields are required because neither has a default.
 */
package com.jalvodor.messenger.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RoutePoint(val lat: Double, val lon: Double)
