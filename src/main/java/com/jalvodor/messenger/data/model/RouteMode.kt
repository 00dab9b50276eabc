/*
 * Lists the three travel modes, serialized as lowercase names instead of constant names.
 */
package com.jalvodor.messenger.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RouteMode {
    @SerialName("driving")
    DRIVING,
    @SerialName("walking")
    WALKING,
    @SerialName("cycling")
    CYCLING
}
