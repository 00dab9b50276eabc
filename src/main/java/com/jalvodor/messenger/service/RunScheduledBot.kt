package com.jalvodor.messenger.service

import android.util.Log
import com.jalvodor.messenger.data.model.BotTrigger
import com.jalvodor.messenger.data.model.OSHIBot
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

/**
 * Runs a scheduled trigger in a loop: sleep → send message to all assigned groups → repeat.
 * The loop checks at the top of each iteration whether the coroutine is still active.
 */
suspend fun BotManager.runScheduledBot(
    trigger: BotTrigger,
    bot: OSHIBot,
) {
    val intervalMs = parseScheduleInterval(trigger.condition)
    Log.d("BotManager", "Scheduled bot ${bot.name}: trigger '${trigger.condition}' -> interval ${intervalMs}ms")
    while (coroutineContext.isActive) {
        // Sleeping first means the first post comes one interval after start; cancellation during
        // delay also ends the loop.
        delay(intervalMs)

        // Empty entries are dropped, so "a,,b" gives two groups and an empty list posts nothing.
        val groups = bot.assignedGroups.split(",").filter { it.isNotEmpty() }
        for (groupId in groups) {
            postAsBot(bot, groupId, trigger.responseTemplate)
        }
    }
}
