/*
 * Fixed live-sharing lengths, each with a minute count, a display label and a derived number of
 * seconds.
 */
package com.jalvodor.messenger.network.location

/**
 * Live location sharing durations
 */
enum class LiveDuration(val minutes: Int, val displayName: String) {
    TWO_MINUTES(2, "2 minutes"),
    FIVE_MINUTES(5, "5 minutes"),
    FIFTEEN_MINUTES(15, "15 minutes"),
    THIRTY_MINUTES(30, "30 minutes"),
    ONE_HOUR(60, "1 hour"),
    EIGHT_HOURS(480, "8 hours");
    
    /**
     * The Long literal makes the product Long, so EIGHT_HOURS gives 480 * 60 = 28800.
     */
    val seconds: Long = minutes * 60L
}
