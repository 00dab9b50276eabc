/*
 * Five tones a scheduled message can carry; CASUAL is the default.
 */
package com.jalvodor.messenger.service

/**
 * Tone of a scheduled message, used to pick suggested drafts.
 */
enum class MessageTone {
    CASUAL,
    FORMAL,
    FRIENDLY,
    FAMILY,
    ROMANTIC
}
