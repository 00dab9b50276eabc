package com.jalvodor.messenger.service

import com.jalvodor.messenger.data.model.BotTrigger
import com.jalvodor.messenger.data.model.OSHIBot

/** Fires the bot webhook for the trigger's condition with the message content, sender and group. */
suspend fun BotManager.processMessage(
    bot: OSHIBot,
    trigger: BotTrigger,
    content: String,
    senderKey: String,
    groupId: String,
) {
    // The trigger's condition, not its response template, is what reaches the webhook alongside
    // the message.
    fireWebhook(bot, trigger.condition, content, senderKey, groupId)
}
