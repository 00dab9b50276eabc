/*
 * Models key rotation states as sealed subtypes, so a when expression over them can cover every
 * case without an else branch.
 */
package com.jalvodor.messenger.service

/**
 * Key Rotation Status
 */
sealed class RotationStatus {
    object Idle : RotationStatus()
    object InProgress : RotationStatus()

    /**
     * Holds pending and confirmed counts as given; nothing here checks their range.
     */
    data class WaitingForConfirmations(
        val pending: Int,
        val confirmed: Int
    ) : RotationStatus()

    object Completed : RotationStatus()

    data class Failed(val error: String) : RotationStatus()

    data class RotationRecommended(
        val daysOverdue: Int
    ) : RotationStatus()
}
