/*
 * Delivers one scheduled text message in the background. It reads the message id from the work
 * input and looks up the content and recipient through the scheduled-message manager. It sends
 * them via the message repository, records the outcome back on the manager, and tells WorkManager
 * whether to succeed, retry or give up.
 */
package com.jalvodor.messenger.service

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dagger.hilt.android.EntryPointAccessors

class ScheduledMessageWorker(
    private val context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "ScheduledMessageWorker"
    }

    override suspend fun doWork(): Result {
        // A missing id can never succeed, so the work fails outright without retries.
        val messageId = inputData.getString("message_id") ?: return Result.failure()

        Log.d(TAG, "Delivering scheduled message: $messageId")

        return try {
            val hiltContext = context.applicationContext
            // Dependencies come from the application's Hilt entry point rather than from the
            // constructor.
            val entryPoint = EntryPointAccessors.fromApplication(
                hiltContext,
                ScheduledMessageWorkerEntryPoint::class.java
            )

            val scheduledMessageManager = entryPoint.scheduledMessageManager()
            val messageRepository = entryPoint.messageRepository()

            val content = scheduledMessageManager.getContentToSend(messageId)
            val recipient = scheduledMessageManager.getRecipient(messageId)

            // If either lookup is null, the work ends permanently with no retry.
            if (content == null || recipient == null) {
                Log.w(TAG, "Message $messageId not found or already processed")
                return Result.failure()
            }

            val sendResult = messageRepository.sendTextMessage(recipient, content)

            if (sendResult.isSuccess) {
                scheduledMessageManager.markAsSent(messageId)
                Log.d(TAG, "Scheduled message $messageId delivered successfully")
                Result.success()
            } else {
                val error = sendResult.exceptionOrNull()?.message ?: "unknown error"
                Log.e(TAG, "Failed to deliver scheduled message $messageId: $error")
                // The message is marked failed on every unsuccessful send, even when a retry
                // follows.
                scheduledMessageManager.markAsFailed(messageId)
                // runAttemptCount starts at 0, so runs 0 to 2 retry and the fourth run (count 3)
                // reports failure.
                if (runAttemptCount < 3) Result.retry() else Result.failure()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception delivering scheduled message $messageId: ${e.message}", e)
            if (runAttemptCount < 3) Result.retry() else Result.failure()
        }
    }
}
