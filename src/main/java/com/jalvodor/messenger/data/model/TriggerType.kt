/*
 * Kinds of event that can fire a trigger, each with a readable label.
 */
package com.jalvodor.messenger.data.model

enum class TriggerType(val displayName: String) {
    KEYWORD("Keyword"),
    COMMAND("Command"),
    SCHEDULE("Schedule"),
    MEMBER_JOIN("Member Join"),
    MEMBER_LEAVE("Member Leave"),
    REGEX("Regex"),
}
