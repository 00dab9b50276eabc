/*
 * Defines a fixed catalogue of six ready-made bot setups, each pairing an id, display text, emoji
 * and BotType with optional triggers. Every trigger's condition is read according to its type
 * string: a bracketed join marker, a slash command, a five-field cron expression, or a keyword.
 * Response templates hold double-brace placeholders such as {{member}} and {{message}}. The
 * moderator and webhook entries have no triggers, and no entry sets scriptTemplate, so it stays
 * null throughout.
 */
package com.jalvodor.messenger.data.model

/**
 * Bot template for common use cases.
 */
data class BotTemplate(
    val id: String,
    val name: String,
    val description: String,
    val emoji: String,
    val type: BotType,
    val triggers: List<BotTrigger> = emptyList(),
    val scriptTemplate: String? = null
) {
    /**
     * The catalogue sits in the companion object, so it can be read without building a BotTemplate
     * first.
     */
    companion object {
        /**
         * The list is built once, when the companion object is first initialized, and keeps the
         * order written here. Types repeat: two are MODERATOR and two are AUTOMATION, so callers
         * should tell entries apart by id.
         */
        val TEMPLATES = listOf(
            BotTemplate(
                id = "welcome",
                name = "Welcome Bot",
                description = "Greets new members when they join",
                emoji = "👋",
                type = BotType.MODERATOR,
                triggers = listOf(
                    BotTrigger(
                        botId = "",
                        type = "member_join",
                        condition = "[MEMBER_JOIN]",
                        responseTemplate = "Welcome to the group, {{member}}! 🎉"
                    )
                )
            ),
            BotTemplate(
                id = "faq",
                name = "FAQ Bot",
                description = "Answers frequently asked questions",
                emoji = "❓",
                type = BotType.AUTOMATION,
                triggers = listOf(
                    BotTrigger(
                        botId = "",
                        type = "command",
                        condition = "/help",
                        responseTemplate = "Available commands:\n/help - Show this message\n/about - About this group"
                    )
                )
            ),
            BotTemplate(
                id = "reminder",
                name = "Reminder Bot",
                description = "Sends scheduled reminders",
                emoji = "⏰",
                type = BotType.SCHEDULED,
                triggers = listOf(
                    BotTrigger(
                        botId = "",
                        type = "schedule",
                        condition = "0 9 * * *", // Every day at 9 AM
                        responseTemplate = "Good morning! Don't forget to check today's tasks. 📋"
                    )
                )
            ),
            BotTemplate(
                id = "moderator",
                name = "Moderator Bot",
                description = "Enforces group rules",
                emoji = "🛡️",
                type = BotType.MODERATOR
            ),
            BotTemplate(
                id = "webhook",
                name = "Webhook Bot",
                description = "Receives and forwards webhook events",
                emoji = "🔗",
                type = BotType.WEBHOOK
            ),
            BotTemplate(
                id = "echo",
                name = "Echo Bot",
                description = "Echoes messages for testing",
                emoji = "🔊",
                type = BotType.AUTOMATION,
                triggers = listOf(
                    BotTrigger(
                        botId = "",
                        type = "keyword",
                        condition = "echo",
                        responseTemplate = "Echo: {{message}}"
                    )
                )
            )
        )
    }
}
