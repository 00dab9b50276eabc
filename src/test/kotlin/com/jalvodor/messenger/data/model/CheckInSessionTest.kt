/*
 * Checks formattedRemainingTime against arrival times set relative to now. Each time gets 30 extra
 * seconds so the milliseconds between building the session and reading it can't drop a whole
 * minute; exactly 90 minutes could read as 1h 29m.
 */
package com.jalvodor.messenger.data.model

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CheckInSessionTest {
    private fun session(remainingMs: Long) = CheckInSession(
        contactPublicKey = "pk",
        destinationLatitude = 47.2,
        destinationLongitude = 8.5,
        destinationAddress = "Oak Street",
        transportMode = TransportMode.values().first(),
        estimatedArrivalTime = System.currentTimeMillis() + remainingMs,
    )

    @Test
    fun remainingTimeIsFormattedInHoursAndMinutesAndClampedWhenOverdue() {
        assertEquals("1h 30m", session(90 * 60_000L + 30_000).formattedRemainingTime)
        // Under an hour, the hour part is left out and only whole minutes are shown.
        assertEquals("12 min", session(12 * 60_000L + 30_000).formattedRemainingTime)
        assertEquals("0 min", session(-5 * 60_000L).formattedRemainingTime)
    }
}
