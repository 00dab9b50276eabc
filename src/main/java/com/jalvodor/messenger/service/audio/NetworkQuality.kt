/*
 * Ordinals follow declaration order, so EXCELLENT has the lowest ordinal and DISCONNECTED the
 * highest; the enum has no other members.
 */
package com.jalvodor.messenger.service.audio

/**
 * Call network quality, best first, plus the two states of a broken link: reconnecting after a
 * network change or silence, and disconnected.
 */
enum class NetworkQuality {
    EXCELLENT,
    GOOD,
    FAIR,
    POOR,
    VERY_POOR,
    RECONNECTING,
    DISCONNECTED
}
