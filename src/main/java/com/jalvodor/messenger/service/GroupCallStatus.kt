/*
 * Renaming a constant changes the text sent in signals, so both ends must use the same names.
 */
package com.jalvodor.messenger.service

/**
 * State of a group call session; the name travels in group call signals.
 */
enum class GroupCallStatus {
    RINGING,
    ACTIVE,
    ENDED
}
