/*
 * Enumerates four kinds of bot, each pairing a display name and emoji with a short description of
 * how that kind behaves.
 */
package com.jalvodor.messenger.data.model

// ════════════════════════════════════════════════════════════
// BOT TYPE
// ════════════════════════════════════════════════════════════
enum class BotType(val displayName: String, val emoji: String, val description: String) {
    AUTOMATION("Automation", "⚡", "Responds to triggers and keywords"),
    WEBHOOK("Webhook", "🔗", "HTTP webhook-driven bot"),
    SCHEDULED("Scheduled", "⏰", "Sends messages on a schedule"),
    MODERATOR("Moderator", "🛡️", "Group moderation and rules")
}
