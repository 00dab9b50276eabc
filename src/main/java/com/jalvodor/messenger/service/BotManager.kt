package com.jalvodor.messenger.service

import android.content.Context
import android.util.Log
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.model.BotMessage
import com.jalvodor.messenger.data.model.BotPermissions
import com.jalvodor.messenger.data.model.BotTrigger
import com.jalvodor.messenger.data.model.BotType
import com.jalvodor.messenger.data.model.OSHIBot
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.vps.VPSClient
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * OSHI — BotManager
 *
 * Central service for managing OSHI bots.
 * Handles bot creation, group assignment, trigger processing, auto-posting,
 * and webhook delivery.
 */
@Singleton
class BotManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val database: AppDatabase,
    private val vpsClient: VPSClient,
    private val cryptoManager: CryptoManager
) {
    companion object {
        private const val TAG = "BotManager"
        private const val BOT_API_BASE = "/api/bot"
    }

    /** The relay's bot API host: `oshi.vps.url` when set (as VPSClient reads it), else the first commit's host. */
    private val relayHost = (System.getProperty("oshi.vps.url") ?: "https://relay.example").trimEnd('/')

    // ─── Coroutine scope for scheduled bots ──────────────────────────────────
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /** Active scheduler jobs: botId → Job */
    private val scheduledJobs = mutableMapOf<String, Job>()

    // ─── Bot Registry ────────────────────────────────────────────────────────

    /** Get all bots as a reactive Flow */
    val bots: Flow<List<OSHIBot>> = database.botDao().getAllBots()

    /** Create a new bot. Returns the created bot with a generated token. */
    suspend fun createBot(
        name: String,
        username: String,
        description: String,
        type: BotType,
        ownerPublicKey: String
    ): OSHIBot {
        val token = generateBotToken()
        val bot = OSHIBot(
            token = token,
            name = name,
            username = username,
            description = description,
            type = type.name.lowercase(),
            permissions = BotPermissions().toJson(),
            ownerPublicKey = ownerPublicKey
        )
        database.botDao().insertBot(bot)
        // Only the first 8 characters of the token are logged, so the full token stays out of
        // logcat.
        Log.d(TAG, "Created bot: ${bot.name} (@${bot.username}), token=${bot.token.take(8)}...")
        return bot
    }

    /** Delete a bot by bot object */
    suspend fun deleteBot(bot: OSHIBot) {
        // The job is cancelled before it is removed, so a running scheduler stops instead of being
        // orphaned.
        scheduledJobs[bot.id]?.cancel()
        scheduledJobs.remove(bot.id)
        database.botDao().deleteBot(bot.id)
        Log.d(TAG, "Deleted bot: ${bot.name}")
    }

    /** Update bot settings (restarts the scheduler for enabled scheduled bots) */
    suspend fun updateBot(bot: OSHIBot) {
        database.botDao().updateBot(bot)
        // The scheduler is restarted for "scheduled" bots. For a disabled bot this only cancels
        // the loop that is already running.
        if (bot.type == "scheduled") {
            restartScheduledBot(bot)
        }
    }

    /** Toggle bot on/off by id — reads current state and flips enabled */
    suspend fun toggleBot(botId: String) {
        val current = database.botDao().getBotById(botId) ?: return
        // Enabling a scheduled bot here starts its scheduler, and disabling a bot cancels one. The
        // cancelled job stays in scheduledJobs until it is replaced or the bot is deleted.
        val newEnabled = !current.isEnabled
        val updated = current.copy(isEnabled = newEnabled)
        database.botDao().updateBot(updated)
        if (!newEnabled) {
            scheduledJobs[botId]?.cancel()
        } else if (updated.type == "scheduled") {
            restartScheduledBot(updated)
        }
    }

    // ─── Triggers ───────────────────────────────────────────────────────────

    /** Add a trigger to a bot */
    suspend fun addTrigger(botId: String, trigger: BotTrigger) {
        val t = trigger.copy(botId = botId)
        database.botDao().insertTrigger(t)
    }

    /** Remove a trigger by id */
    suspend fun removeTrigger(triggerId: String) {
        val ownerId = scheduledJobs.keys.toList().firstOrNull { id ->
            database.botDao().getTriggersForBotList(id).any { it.id == triggerId }
        }
        database.botDao().deleteTrigger(triggerId)
        ownerId?.let { id -> database.botDao().getBotById(id)?.let { restartScheduledBot(it) } }
    }

    /** Update an existing trigger */
    suspend fun updateTrigger(trigger: BotTrigger) {
        database.botDao().insertTrigger(trigger)
    }

    /** Get triggers for a bot as a reactive Flow */
    fun getTriggersForBot(botId: String): Flow<List<BotTrigger>> =
        database.botDao().getTriggersForBot(botId)

    // ─── Group Assignment ───────────────────────────────────────────────────

    /** Assign a bot to a group */
    suspend fun assignBotToGroup(botId: String, groupId: String) {
        val bot = database.botDao().getBotById(botId) ?: return
        // assignedGroups is a comma-separated list, so group ids must not contain commas.
        // Filtering out empty parts makes an empty string give an empty list rather than [""].
        val groups = bot.assignedGroups.split(",").filter { it.isNotEmpty() }.toMutableList()
        // Adding an id that is already present writes nothing, which keeps the list free of
        // duplicates.
        if (groupId !in groups) {
            groups.add(groupId)
            // Through updateBot, so a scheduled bot's schedule restarts with the new group.
            updateBot(bot.copy(assignedGroups = groups.joinToString(",")))
        }
    }

    /** Remove a bot from a group */
    suspend fun unassignBotFromGroup(botId: String, groupId: String) {
        val bot = database.botDao().getBotById(botId) ?: return
        // The bot is always written back, even when groupId was not in the list.
        val groups = bot.assignedGroups.split(",").filter { it.isNotEmpty() && it != groupId }
        updateBot(bot.copy(assignedGroups = groups.joinToString(",")))
    }

    // ─── Trigger Processing ──────────────────────────────────────────────────

    /** Process an incoming message — check if any bot triggers should respond.
     *  Webhook bots fire their webhook asynchronously; other bots reply
     *  via the trigger's response template.
     */
    suspend fun processMessage(content: String, groupId: String, senderKey: String) {
        val allBots = database.botDao().getAllBotsList()
        for (bot in allBots) {
            if (!bot.isEnabled) continue

            // Check if this bot is assigned to the group
            val groups = bot.assignedGroups.split(",").filter { it.isNotEmpty() }
            // A bot reacts only in groups listed in its assignedGroups.
            if (groupId !in groups) continue

            // Check permissions — abort if canReadMessages is denied
            val permissions = getPermissions(bot)
            // Bots denied canReadMessages are skipped before any trigger is looked at.
            if (!permissions.canReadMessages) {
                Log.d(TAG, "Bot ${bot.name} denied: canReadMessages=false")
                continue
            }

            val triggers = database.botDao().getTriggersForBotList(bot.id)
            for (trigger in triggers) {
                if (!trigger.isActive) continue
                // Keyword matching is case-insensitive. Command matching is case-sensitive and
                // only ignores leading and trailing whitespace of the message.
                val shouldRespond = when (trigger.type) {
                    "keyword" -> content.lowercase().contains(trigger.condition.lowercase())
                    "regex" -> {
                        try {
                            // The regex is compiled for every message. An invalid pattern counts
                            // as no match and does not stop the other triggers.
                            val regex = Regex(trigger.condition)
                            regex.containsMatchIn(content)
                        } catch (_: Exception) { false }
                    }
                    "command" -> content.trim().startsWith(trigger.condition)
                    "schedule" -> false // Handled by scheduler, not message processing
                    "member_join" -> content == "[MEMBER_JOIN]"
                    "member_leave" -> content == "[MEMBER_LEAVE]"
                    else -> false
                }

                // Each matching trigger responds on its own, so one message can produce several
                // replies or webhook calls from the same bot.
                if (shouldRespond) {
                    if (bot.type == "webhook" && !bot.webhookURL.isNullOrEmpty()) {
                        // Fire asynchronously — do NOT block the message pipeline.
                        scope.launch {
                            fireWebhook(bot, trigger.condition, content, senderKey, groupId)
                        }
                    } else {
                        // Auto-reply via response template
                        val response = trigger.responseTemplate
                            .replace("{{message}}", content)
                            .replace("{{sender}}", senderKey.take(8))
                            .replace("{{member}}", senderKey.take(8))
                        postAsBot(bot, groupId, response)
                    }
                }
            }
        }
    }

    /** Send a test message through a bot — always sends, no keyword matching */
    suspend fun sendTestMessage(bot: OSHIBot, groupId: String, content: String) {
        postAsBot(bot, groupId, content)
    }

    /** Send a message as the bot itself (bypasses trigger matching) */
    internal suspend fun postAsBot(bot: OSHIBot, groupId: String, content: String) {
        // Check canSendMessages permission first
        val permissions = getPermissions(bot)
        if (!permissions.canSendMessages) {
            Log.d(TAG, "Bot ${bot.name} denied: canSendMessages=false")
            return
        }
        // The message is saved locally before the network call, so it stays in the database even
        // when sending fails.
        try {
            val message = BotMessage(
                botId = bot.id,
                groupId = groupId,
                content = content,
                isFromBot = true
            )
            database.botDao().insertBotMessage(message)

            // Send to the server as bot message
            val payload = JSONObject().apply {
                put("token", bot.token)
                put("groupId", groupId)
                put("content", content)
            }
            val requestBody = payload.toString()
                .toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url("$relayHost$BOT_API_BASE/send")
                .post(requestBody)
                .addHeader("Content-Type", "application/json")
                .build()
            // The stats below are updated whenever execute() returns, including non-2xx responses.
            // Only exceptions skip them.
            withContext(Dispatchers.IO) { OkHttpClient().newCall(request).execute().close() }

            // Update stats
            database.botDao().getBotById(bot.id)?.let { current ->
                database.botDao().updateBot(current.copy(
                    messagesSent = current.messagesSent + 1,
                    lastActivity = System.currentTimeMillis()
                ))
            }
            Log.d(TAG, "Bot ${bot.name} sent message to group $groupId")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to post as bot: ${e.message}")
        }
    }

    // ─── Permission-gated send helpers ───────────────────────────────────────

    /**
     * Send a media message as the bot.
     * Gated on [BotPermissions.canSendMedia].
     */
    suspend fun sendMediaAsBot(bot: OSHIBot, groupId: String, mediaContent: String) {
        val permissions = getPermissions(bot)
        if (!permissions.canSendMedia) {
            Log.d(TAG, "Bot ${bot.name} denied: canSendMedia=false")
            return
        }
        // Media also has to pass the canSendMessages check inside postAsBot.
        postAsBot(bot, groupId, mediaContent)
    }

    /** Deserialize [BotPermissions] from the bot's stored JSON string. */
    private fun getPermissions(bot: OSHIBot): BotPermissions {
        // Keys that are missing take the defaults shown. Stored text that is not valid JSON falls
        // back to BotPermissions().
        return try {
            val j = JSONObject(bot.permissions)
            BotPermissions(
                canSendMessages  = j.optBoolean("canSendMessages",  true),
                canReadMessages  = j.optBoolean("canReadMessages",  true),
                canSendMedia     = j.optBoolean("canSendMedia",     false),
                canPinMessages   = j.optBoolean("canPinMessages",   false),
                canManageMembers = j.optBoolean("canManageMembers", false)
            )
        } catch (e: Exception) {
            BotPermissions()
        }
    }

    /**
     * Pin a message as the bot.
     * Gated on [BotPermissions.canPinMessages].
     * Delegates to the server pin endpoint.
     */
    suspend fun pinMessageAsBot(bot: OSHIBot, groupId: String, messageId: String) {
        val permissions = getPermissions(bot)
        if (!permissions.canPinMessages) {
            Log.d(TAG, "Bot ${bot.name} denied: canPinMessages=false")
            return
        }
        try {
            val payload = JSONObject().apply {
                put("token", bot.token)
                put("groupId", groupId)
                put("messageId", messageId)
            }
            val requestBody = payload.toString()
                .toRequestBody("application/json".toMediaType())
            val req = Request.Builder()
                .url("$relayHost$BOT_API_BASE/pin")
                .post(requestBody)
                .addHeader("Content-Type", "application/json")
                .build()
            withContext(Dispatchers.IO) { OkHttpClient().newCall(req).execute().close() }
            Log.d(TAG, "Bot ${bot.name} pinned message $messageId in group $groupId")
        } catch (e: Exception) {
            Log.e(TAG, "Bot pin failed: ${e.message}")
        }
    }

    /**
     * Perform a member-management action as the bot.
     * Gated on [BotPermissions.canManageMembers].
     * Delegates to the server manage-member endpoint.
     */
    suspend fun manageMemberAsBot(
        bot:       OSHIBot,
        groupId:   String,
        memberKey: String,
        action:    String
    ) {
        val permissions = getPermissions(bot)
        if (!permissions.canManageMembers) {
            Log.d(TAG, "Bot ${bot.name} denied: canManageMembers=false")
            return
        }
        try {
            val payload = JSONObject().apply {
                put("token",     bot.token)
                put("groupId",   groupId)
                put("memberKey", memberKey)
                put("action",    action)
            }
            val requestBody = payload.toString()
                .toRequestBody("application/json".toMediaType())
            val req = Request.Builder()
                .url("$relayHost$BOT_API_BASE/manage-member")
                .post(requestBody)
                .addHeader("Content-Type", "application/json")
                .build()
            withContext(Dispatchers.IO) { OkHttpClient().newCall(req).execute().close() }
            Log.d(TAG, "Bot ${bot.name} performed '$action' on $memberKey in group $groupId")
        } catch (e: Exception) {
            Log.e(TAG, "Bot manage member failed: ${e.message}")
        }
    }

    // ─── Webhook Delivery ────────────────────────────────────────────────────

    /**
     * Validate a webhook URL.
     * Returns true if the URL is a well-formed HTTP(S) URL, false otherwise.
     */
    fun isValidWebhookUrl(url: String): Boolean {
        if (url.isBlank()) return false
        return try {
            val parsed = URL(url)   // throws MalformedURLException for garbage
            parsed.protocol in listOf("http", "https")
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Parse the webhook response body for any text the bot should post back.
     * Checks the fields "text", "message", and "reply" in priority order.
     * Returns null if none are present or all are blank.
     */
    private fun parseWebhookResponse(rawBody: String): String? {
        // A JSON object with none of the three fields gives null, so nothing is posted. A body
        // that is not a JSON object, such as plain "ok" or a JSON array, is posted trimmed as-is.
        if (rawBody.isBlank()) return null
        return try {
            val json = JSONObject(rawBody)
            // Check all three candidate fields; take the first non-blank value found
            val text = json.optString("text").takeIf { it.isNotBlank() }
                ?: json.optString("message").takeIf { it.isNotBlank() }
                ?: json.optString("reply").takeIf { it.isNotBlank() }
            text
        } catch (_: Exception) {
            // Body is not valid JSON — treat it as plain text if it is non-blank
            rawBody.trim().takeIf { it.isNotBlank() }
        }
    }

    /**
     * Fire a webhook to [bot.webhookURL].
     *
     * Retry behaviour : up to 3 attempts with exponential back-off (500 ms → 1 s)
     *   when the request or the reply handling throws, or the server answers 5xx.
     * Response parsing: once a response with a status below 500 arrives, the body is
     *   parsed for JSON fields "text", "message", or "reply". If found, the reply is
     *   posted back into [groupId] as the bot. If the body contains JSON but no text
     *   field, nothing is posted. If the body is plain text, it is posted trimmed.
     * After 3 total attempts the failure is logged and the caller continues.
     */
    internal suspend fun fireWebhook(
        bot: OSHIBot,
        triggerCondition: String,
        messageContent: String,
        senderKey: String,
        groupId: String
    ) {
        // A null webhookURL ends the call quietly. processMessage also checks for an empty URL
        // before launching this.
        val url = bot.webhookURL ?: return
        val maxAttempts = 3

        // The payload and request body are built once and reused for every attempt, so each retry
        // sends the same JSON.
        val payload = JSONObject().apply {
            put("trigger", triggerCondition)
            put("message", messageContent)
            put("sender", senderKey)
            put("groupId", groupId)
        }
        val requestBody = payload.toString()
            .toRequestBody("application/json".toMediaType())

        for (attempt in 0 until maxAttempts) {
            try {
                val request = Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .addHeader("Content-Type", "application/json")
                    .build()

                // Keep the response so the body can be inspected for a reply.
                val response = withContext(Dispatchers.IO) {
                    OkHttpClient().newCall(request).execute()
                }

                // A 5xx status is treated as a failure and retried; its body is never posted. Any
                // other status counts as delivered, so the body is parsed and the loop exits.
                if (response.code >= 500) {
                    response.close()
                    throw IllegalStateException("HTTP ${response.code}")
                }
                val responseBody = response.body?.string() ?: ""
                val replyText = parseWebhookResponse(responseBody)
                if (replyText != null) {
                    // postAsBot catches its own exceptions, so a failed reply post never triggers
                    // another webhook attempt.
                    postAsBot(bot, groupId, replyText)
                }

                Log.d(TAG, "Webhook fired for bot ${bot.name}, attempt ${attempt + 1}, status=${response.code}")
                return   // success — exit retry loop
            } catch (e: Exception) {
                // The third value (2 s) is never waited on, because the last attempt skips the
                // delay, so the real waits are 500 ms after attempt 1 and 1 s after attempt 2. For
                // example, attempt 0 gives 1 shl 0 = 1, times 500 = 500 ms.
                val backoffMs = (1L shl attempt) * 500L   // 500 ms, 1 s, 2 s
                Log.w(TAG, "Webhook attempt ${attempt + 1} failed for ${bot.name}: ${e.message}, retrying in ${backoffMs}ms")
                if (attempt < maxAttempts - 1) {
                    delay(backoffMs)
                } else {
                    // All attempts exhausted — log and move on, do not crash the caller.
                    Log.e(TAG, "Webhook permanently failed for bot ${bot.name}")
                }
            }
        }
    }

    // ─── Scheduler ──────────────────────────────────────────────────────────

    /**
     * Parse the schedule interval from a trigger's condition string.
     * Accepted formats:
     *   - "every_15min", "every_30min", "every_hour", "every_6h", "every_day"
     *   - "3600000" (raw milliseconds)
     *   - a daily five-field cron, "minute hour * * *" (the Reminder template's "0 9 * * *"):
     *     the time from now until its next minute and hour
     * Returns milliseconds (defaults to 1 hour if unparseable).
     */
    internal fun parseScheduleInterval(condition: String): Long {
        val cron = condition.trim().split(Regex("\\s+"))
        if (cron.size == 5 && cron.drop(2).all { it == "*" }) {
            val minute = cron[0].toIntOrNull()?.takeIf { it in 0..59 }
            val hour = cron[1].toIntOrNull()?.takeIf { it in 0..23 }
            if (minute != null && hour != null) {
                val now = java.util.Calendar.getInstance()
                val next = (now.clone() as java.util.Calendar).apply {
                    set(java.util.Calendar.HOUR_OF_DAY, hour)
                    set(java.util.Calendar.MINUTE, minute)
                    set(java.util.Calendar.SECOND, 0)
                    set(java.util.Calendar.MILLISECOND, 0)
                    if (!after(now)) add(java.util.Calendar.DAY_OF_MONTH, 1)
                }
                return next.timeInMillis - now.timeInMillis
            }
        }
        // The named intervals are minutes times 60,000: 15 × 60,000 = 900,000. Any other text is
        // read as raw milliseconds, and text that is not a number falls back to 3,600,000 (one
        // hour).
        return when (condition.trim().lowercase()) {
            "every_15min" -> 900_000L
            "every_30min" -> 1_800_000L
            "every_hour" -> 3_600_000L
            "every_6h" -> 21_600_000L
            "every_day" -> 86_400_000L
            else -> condition.trim().toLongOrNull() ?: 3_600_000L
        }
    }

    /** Start the schedules of every enabled scheduled bot; the app calls this when it starts. */
    fun startScheduledBots() {
        scope.launch {
            database.botDao().getAllBotsList()
                .filter { it.type == "scheduled" && it.isEnabled }
                .forEach { restartScheduledBot(it) }
        }
    }

    /** Restart scheduled tasks for a bot */
    private fun restartScheduledBot(bot: OSHIBot) {
        scheduledJobs[bot.id]?.cancel()
        if (!bot.isEnabled) return
        // The per-trigger loops are child coroutines of this job, so cancelling the stored job
        // stops all of them. The previous job is cancelled first so that old and new loops never
        // post at the same time.
        scheduledJobs[bot.id] = scope.launch {
            val triggers = database.botDao().getTriggersForBotList(bot.id)
            for (trigger in triggers) {
                if (trigger.type != "schedule" || !trigger.isActive) continue
                // Loop per trigger: sleep(interval) → post timestamp + responseTemplate
                launch {
                    // Each trigger loop gets its own formatter, so no SimpleDateFormat instance is
                    // shared between coroutines.
                    val timeFormat = java.text.SimpleDateFormat("HH:mm", Locale.getDefault())
                    // Post to every group the bot is assigned to
                    val groups = bot.assignedGroups.split(",").filter { it.isNotEmpty() }
                    while (true) {
                        // The first post comes one full interval after the start, not right away;
                        // a cron's wait is taken again each time, up to its next minute and hour.
                        val intervalMs = parseScheduleInterval(trigger.condition)
                        delay(intervalMs)
                        val timestamp = timeFormat.format(java.util.Date())
                        val message = "[$timestamp] ${trigger.responseTemplate}"
                        for (groupId in groups) {
                            // Each post goes through postAsBot, so canSendMessages is checked
                            // again on every tick, against the bot snapshot captured at launch.
                            postAsBot(bot, groupId, message)
                        }
                        Log.d(TAG, "Scheduled trigger fired for bot ${bot.name}, interval=$intervalMs ms")
                    }
                }
            }
        }
    }

    // ─── Bot Registration with the server ──────────────────────────────────

    /** Register a bot with the server */
    suspend fun registerBotWithServer(bot: OSHIBot): Boolean {
        return try {
            val groups = bot.assignedGroups.split(",").filter { it.isNotEmpty() }
            val groupsArray = JSONArray().apply {
                for (gid in groups) {
                    // A group missing from the local database is still sent, named "Unknown" with
                    // no members.
                    val group = database.groupDao().getGroupById(gid)
                    put(JSONObject().apply {
                        put("id", gid)
                        put("name", group?.name ?: "Unknown")
                        put("members", JSONArray(group?.memberPublicKeys ?: emptyList<String>()))
                    })
                }
            }
            val payload = JSONObject().apply {
                put("token", bot.token)
                put("botName", bot.name)
                put("ownerPublicKey", bot.ownerPublicKey)
                put("groups", groupsArray)
            }
            val requestBody = payload.toString()
                .toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url("$relayHost$BOT_API_BASE/register")
                .post(requestBody)
                .addHeader("Content-Type", "application/json")
                .build()
            val response = withContext(Dispatchers.IO) {
                OkHttpClient().newCall(request).execute()
            }
            // Registration counts as successful only when the response is 2xx and its JSON body
            // has success = true. A non-JSON body throws, and the catch turns that into false.
            val json = if (response.isSuccessful) {
                response.body?.string()?.let { JSONObject(it) }
            } else null
            val success = json?.optBoolean("success", false) ?: false
            Log.d(TAG, "Bot registration: success=$success")
            success
        } catch (e: Exception) {
            Log.e(TAG, "Failed to register bot: ${e.message}")
            false
        }
    }

    /** Unregister a bot from the server */
    suspend fun unregisterBotFromServer(bot: OSHIBot): Boolean {
        // The token travels in the query string of a DELETE request.
        return try {
            val request = Request.Builder()
                .url("$relayHost$BOT_API_BASE/unregister?token=${bot.token}")
                .delete()
                .build()
            val response = withContext(Dispatchers.IO) {
                OkHttpClient().newCall(request).execute()
            }
            val json = if (response.isSuccessful) {
                response.body?.string()?.let { JSONObject(it) }
            } else null
            json?.optBoolean("success", false) ?: false
        } catch (e: Exception) {
            Log.e(TAG, "Failed to unregister bot: ${e.message}")
            false
        }
    }

    // ─── Token Generation ────────────────────────────────────────────────────

    private fun generateBotToken(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        val md = MessageDigest.getInstance("SHA-256")
        val hash = md.digest(bytes)
        // The SHA-256 digest is 32 bytes, which is 64 hex characters. Keeping the first 32
        // characters leaves 16 bytes (128 bits) of the random input's hash as the token.
        return hash.joinToString("") { "%02x".format(it) }.take(32)
    }

    /** Clean up all scheduled jobs */
    fun cleanup() {
        scheduledJobs.values.forEach { it.cancel() }
        // After this the scope is cancelled, so later webhook or scheduler launches on this
        // instance never run.
        scope.cancel()
    }
}
