/*
 * Keeps a list of future-delivery messages in a StateFlow, stores it as JSON in the app's files
 * directory, and arranges delivery through WorkManager unique work named after each message id.
 * Each change copies the list, swaps in the copy, then rewrites the whole file. On construction it
 * loads the file and then starts a coroutine that, every 30 seconds, enqueues delivery again for
 * PENDING messages past their time that have no unfinished work. The message id placed in each
 * work request's input data is the key that the lookup and status methods take.
 */
package com.jalvodor.messenger.service

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Older names kept as aliases, so code that uses them still compiles, with a deprecation warning
 * and an IDE replacement offer.
 */
@Deprecated("Use MessageTone", ReplaceWith("MessageTone"))
typealias RelationshipTone = MessageTone

@Deprecated("Use ScheduledMessageStatus", ReplaceWith("ScheduledMessageStatus"))
typealias ScheduleStatus = ScheduledMessageStatus

/**
 * Schedules messages for delivery at a future time.
 *
 * Messages are persisted as JSON in app storage, delivered by
 * [ScheduledMessageWorker], and the user can cancel/edit pending messages.
 */
@Singleton
class ScheduledMessageManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * Runs the overdue monitor off the main thread; cleanup cancels this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val gson = Gson()

    /**
     * Changes always replace the whole list with a new copy instead of mutating it, so collectors
     * of the StateFlow see each change.
     */
    private val _scheduledMessages = MutableStateFlow<List<ScheduledMessage>>(emptyList())
    val scheduledMessages: StateFlow<List<ScheduledMessage>> = _scheduledMessages.asStateFlow()

    /**
     * Held so that startMonitor can stop an earlier loop before starting another, and so that
     * cleanup can stop it.
     */
    private var monitorJob: Job? = null

    /**
     * Loading runs synchronously before the monitor is launched, so the first overdue check
     * already sees persisted messages, such as ones left PENDING before a restart.
     */
    init {
        loadMessages()
        startMonitor()
    }

    /** Reactive flow of scheduled messages. */
    fun getScheduledMessages(): Flow<List<ScheduledMessage>> = _scheduledMessages.asStateFlow()

    /** Schedule a new message for future delivery. */
    fun scheduleMessage(
        recipientKey: String,
        content: String,
        scheduledTimeMs: Long,
        tone: MessageTone = MessageTone.CASUAL,
        isAiGenerated: Boolean = false
    ): ScheduledMessage {
        // No id is passed, so the id comes from the defaults of ScheduledMessage; it also names
        // the unique work below.
        val message = ScheduledMessage(
            recipientPublicKey = recipientKey,
            content = content,
            scheduledTime = scheduledTimeMs,
            tone = tone,
            isAiGenerated = isAiGenerated
        )
        // The flow is updated before saving, so the file is written from the list that already
        // holds the new message.
        val current = _scheduledMessages.value.toMutableList()
        current.add(message)
        _scheduledMessages.value = current
        saveMessages()

        // Enqueued after the save, so even work with no delay finds the id already in the list.
        scheduleDeliveryWork(message)
        // Only the first 8 characters of the key are logged.
        Log.d(TAG, "Scheduled message ${message.id} for ${recipientKey.take(8)}... at $scheduledTimeMs")
        return message
    }

    /** Cancel a scheduled message. */
    fun cancelMessage(messageId: String) {
        val current = _scheduledMessages.value.toMutableList()
        val idx = current.indexOfFirst { it.id == messageId }
        // An unknown id changes nothing and cancels no work.
        if (idx >= 0) {
            // The entry is kept with status CANCELLED rather than removed, so it stays in the flow
            // and the file.
            current[idx] = current[idx].copy(status = ScheduledMessageStatus.CANCELLED)
            _scheduledMessages.value = current
            saveMessages()

            // Uses the same unique name as scheduleDeliveryWork, so this cancels the pending
            // delivery for this message.
            WorkManager.getInstance(context).cancelUniqueWork("scheduled_msg_$messageId")
            Log.d(TAG, "Cancelled scheduled message $messageId")
        }
    }

    /** Return a random suggested message for the given tone. */
    fun generateAiSuggestion(tone: MessageTone): String {
        // The when is an expression with no else branch, so it must cover every tone for this to
        // compile.
        val suggestions = when (tone) {
            MessageTone.ROMANTIC -> listOf(
                "Just thinking about you and wanted you to know you make my world brighter every day.",
                "Missing you more than words can say. You're always on my mind.",
                "Every moment with you is special. Can't wait to see you again.",
                "You're the first thing I think about when I wake up and the last before I sleep.",
                "No matter how far apart we are, you're always close to my heart."
            )
            MessageTone.FRIENDLY -> listOf(
                "Hey! Just wanted to check in and see how you're doing. Hope everything is going great!",
                "Thinking of you today! Let's catch up soon, it's been too long.",
                "Hope you're having an amazing day! Just wanted to send some good vibes your way.",
                "Random thought: remember that funny thing that happened last time? Still makes me laugh!",
                "You've been on my mind. Hope life is treating you well — let's hang out soon!"
            )
            MessageTone.FAMILY -> listOf(
                "Hi! Just wanted to let you know I'm thinking about you. Love you!",
                "Hope you're doing well! Missing our family time together.",
                "Sending you love and hugs today. You mean the world to me.",
                "Just checking in on you. Take care of yourself and know that I love you.",
                "Family is everything. Wishing you a wonderful day filled with joy!"
            )
            MessageTone.CASUAL -> listOf(
                "Hey, what's up? Just thought I'd drop a message to say hi!",
                "Hope your day is going well! Anything interesting happening?",
                "Just wanted to reach out and say hey. Been a while!",
                "What have you been up to lately? Let's hang out sometime!",
                "Randomly thought of you and figured I'd send a quick message. How are things?"
            )
            MessageTone.FORMAL -> listOf(
                "I hope this message finds you well. I wanted to reach out and check on how things are progressing.",
                "Good day! I wanted to follow up on our previous conversation. I hope all is going smoothly.",
                "I trust you are doing well. Please don't hesitate to reach out if there's anything I can assist with.",
                "I hope you're having a productive day. Looking forward to our next opportunity to connect.",
                "I wanted to take a moment to touch base and ensure everything is on track from your end."
            )
        }
        // Each list is non-empty, so random() always returns one of its five entries.
        return suggestions.random()
    }

    /**
     * Schedule a new future-delivery message.
     *
     * The message is stored locally and delivered via WorkManager at [scheduledTime]
     * (milliseconds since epoch).
     *
     * @return the scheduled message with a generated [ScheduledMessage.id].
     */
    fun schedule(
        conversationId: String,
        content: String,
        scheduledTime: Long,
        tone: MessageTone = MessageTone.CASUAL
    ): ScheduledMessage = scheduleMessage(conversationId, content, scheduledTime, tone, false)

    /** Cancel a scheduled message (marks it CANCELLED, cancels the WorkManager job). */
    fun cancel(messageId: String) = cancelMessage(messageId)

    /** Return a suggested message draft for the given tone. */
    fun generateContent(tone: MessageTone): String = generateAiSuggestion(tone)

    /**
     * Edit the content of a PENDING scheduled message.
     * No-op if the message has already been sent or cancelled.
     */
    fun editContent(messageId: String, newContent: String) {
        val current = _scheduledMessages.value.toMutableList()
        val idx = current.indexOfFirst { it.id == messageId }
        // Edits apply only while PENDING. The scheduled time and the enqueued work are left as
        // they are, but getContentToSend reads the current list, so it returns the new text from
        // then on.
        if (idx >= 0 && current[idx].status == ScheduledMessageStatus.PENDING) {
            current[idx] = current[idx].copy(content = newContent)
            _scheduledMessages.value = current
            saveMessages()
            Log.d(TAG, "Edited content for scheduled message $messageId")
        }
    }

    /** Return all PENDING messages destined for [recipientPublicKey]. */
    fun getPendingForConversation(recipientPublicKey: String): List<ScheduledMessage> =
        _scheduledMessages.value.filter {
            // Matches the recipient key exactly; SENT, FAILED and CANCELLED entries are left out.
            it.recipientPublicKey == recipientPublicKey &&
                it.status == ScheduledMessageStatus.PENDING
        }

    /**
     * Get the content for a scheduled message.
     */
    fun getContentToSend(messageId: String): String? {
        // Returns null for an unknown id and returns content whatever the status is.
        return _scheduledMessages.value.firstOrNull { it.id == messageId }?.content
    }

    /**
     * Get the recipient key for a scheduled message.
     */
    fun getRecipient(messageId: String): String? {
        return _scheduledMessages.value.firstOrNull { it.id == messageId }?.recipientPublicKey
    }

    /**
     * Mark a message as delivered.
     */
    fun markAsSent(messageId: String) {
        // An unknown id is a no-op, as in updateStatus.
        updateStatus(messageId, ScheduledMessageStatus.SENT)
    }

    /**
     * Mark a scheduled message as failed delivery.
     */
    fun markAsFailed(messageId: String) {
        updateStatus(messageId, ScheduledMessageStatus.FAILED)
    }

    // --- Private helpers ---

    private fun scheduleDeliveryWork(message: ScheduledMessage) {
        // Example: a time 10 000 ms from now gives a 10 000 ms delay; a time 5 000 ms ago gives -5
        // 000, which becomes 0 below.
        val delayMs = message.scheduledTime - System.currentTimeMillis()
        if (delayMs <= 0) {
            // A time in the past gets no initial delay, so the work fires immediately
            Log.w("ScheduledMessageManager", "Message ${message.id} scheduled in the past — delivering immediately")
        }

        // Only the id travels with the work; content and recipient are looked up by that id.
        val data = Data.Builder()
            .putString("message_id", message.id)
            .build()

        // The exponential backoff starts at 30 seconds and applies when the worker asks
        // WorkManager for a retry, growing roughly 30, 60, 120 seconds between attempts.
        val workRequest = OneTimeWorkRequest.Builder(ScheduledMessageWorker::class.java)
            .setInitialDelay(maxOf(delayMs, 0L), TimeUnit.MILLISECONDS)
            .setInputData(data)
            .addTag("scheduled_message")
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                30,
                TimeUnit.SECONDS
            )
            .build()

        // REPLACE cancels any unfinished work under the same name before enqueuing, so a message
        // never has two live deliveries queued.
        androidx.work.WorkManager.getInstance(context)
            .enqueueUniqueWork(
                "scheduled_msg_${message.id}",
                ExistingWorkPolicy.REPLACE,
                workRequest
            )
    }

    /**
     * Sets any status regardless of the current one and saves only when the id is found.
     */
    private fun updateStatus(messageId: String, status: ScheduledMessageStatus) {
        val currentList = _scheduledMessages.value.toMutableList()
        val index = currentList.indexOfFirst { it.id == messageId }
        if (index >= 0) {
            currentList[index] = currentList[index].copy(status = status)
            _scheduledMessages.value = currentList
            saveMessages()
        }
    }

    private fun startMonitor() {
        monitorJob?.cancel()
        // The first check runs right away, then one runs every 30 seconds until the job or the
        // scope is cancelled.
        monitorJob = scope.launch {
            while (isActive) {
                checkOverdueMessages()
                delay(30_000)
            }
        }
    }

    private fun checkOverdueMessages() {
        val now = System.currentTimeMillis()
        // Example: a message due at 1 000 checked at now 5 000 is overdue; a message due exactly
        // at now also counts.
        val overdue = _scheduledMessages.value.filter {
            it.status == ScheduledMessageStatus.PENDING && it.scheduledTime <= now
        }
        // This runs every 30 seconds for as long as a message stays PENDING and overdue. Each pass
        // that finds no unfinished work for the message enqueues a new one due one second later.
        // The repetition ends only when markAsSent, markAsFailed or cancelMessage changes the status.
        for (msg in overdue) {
            // get() blocks this IO thread until WorkManager answers. A failed query becomes null,
            // which counts as no unfinished work, so the message is enqueued again.
            val hasUnfinishedWork = runCatching {
                WorkManager.getInstance(context)
                    .getWorkInfosForUniqueWork("scheduled_msg_${msg.id}").get()
            }.getOrNull()?.any { !it.state.isFinished } == true
            // Work that is still enqueued, running or blocked means delivery is already pending,
            // so nothing is added.
            if (hasUnfinishedWork) continue
            Log.w("ScheduledMessageManager", "Overdue scheduled message found: ${msg.id} — re-scheduling delivery")
            // Re-enqueue with a 1-second delay
            scheduleDeliveryWork(msg.copy(scheduledTime = now + 1000))
        }
    }

    /**
     * Writes the whole list each time; failures are only logged, so memory and file can differ
     * until a later save succeeds.
     */
    private fun saveMessages() {
        try {
            val file = File(context.filesDir, STORAGE_FILE)
            file.writeText(gson.toJson(_scheduledMessages.value))
        } catch (e: Exception) {
            Log.e("ScheduledMessageManager", "Failed to save scheduled messages: ${e.message}")
        }
    }

    /**
     * A missing file leaves the list empty; a read or parse error is logged and also leaves it
     * empty.
     */
    private fun loadMessages() {
        try {
            val file = File(context.filesDir, STORAGE_FILE)
            if (file.exists()) {
                val type = object : TypeToken<List<ScheduledMessage>>() {}.type
                val list: List<ScheduledMessage> = gson.fromJson(file.readText(), type)
                _scheduledMessages.value = list
                Log.d("ScheduledMessageManager", "Loaded ${list.size} scheduled messages")
            }
        } catch (e: Exception) {
            Log.e("ScheduledMessageManager", "Failed to load scheduled messages: ${e.message}")
        }
    }

    /**
     * Stops the monitor and cancels the scope; work already enqueued with WorkManager is not
     * cancelled.
     */
    fun cleanup() {
        monitorJob?.cancel()
        scope.cancel()
    }

    companion object {
        /**
         * Resolved under context.filesDir by both saveMessages and loadMessages.
         */
        private const val STORAGE_FILE = "scheduled_messages.json"
        private const val TAG = "ScheduledMessageManager"
    }
}
