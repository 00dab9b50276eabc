package com.jalvodor.messenger.service

import android.app.NotificationManager
import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.jalvodor.messenger.R
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 受信ブロードキャストを処理し、notification action (Reply / Mark read) に応える。
 *
 * - ACTION_REPLY: the RemoteInput text is sent to the sender through the app's MessageRepository,
 *   then the notification shows "Reply sent"
 * - ACTION_MARK_READ: the sender's conversation is marked read and the notification cancelled
 *
 * Both run after onReceive returns (goAsync), on the app's singleton graph.
 */
class NotificationActionReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION_REPLY = "com.jalvodor.messenger.ACTION_REPLY"
        const val ACTION_MARK_READ = "com.jalvodor.messenger.ACTION_MARK_READ"
        const val EXTRA_SENDER_KEY = "sender_public_key"
        const val EXTRA_NOTIFICATION_ID = "notification_id"
        const val KEY_TEXT_REPLY = "key_text_reply"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Both actions require the sender key; an intent without it is ignored before any action
        // is examined.
        val senderKey = intent.getStringExtra(EXTRA_SENDER_KEY) ?: return
        // A missing notification id falls back to 0, so update or cancel then targets notification
        // 0.
        val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0)

        when (intent.action) {
            ACTION_REPLY -> {
                // RemoteInput.getResultsFromIntent returns null when the intent carries no remote
                // input results, so a reply intent without typed text is dropped silently.
                val replyInput = RemoteInput.getResultsFromIntent(intent)
                val replyText = replyInput?.getCharSequence(KEY_TEXT_REPLY)?.toString()
                if (replyText != null) {
                    handleReply(context, senderKey, replyText, notificationId)
                }
            }
            ACTION_MARK_READ -> {
                handleMarkRead(context, senderKey, notificationId)
            }
        }
    }

    private fun messageRepository(context: Context) = EntryPointAccessors
        .fromApplication(context.applicationContext, NotificationActionReceiverEntryPoint::class.java)
        .messageRepository()

    /**
     * Send the reply to the sender, then show the notification as "Reply sent", or as "Reply not
     * sent" when it could not be sent.
     */
    private fun handleReply(context: Context, senderKey: String, text: String, notificationId: Int) {
        // Only the first 8 characters of the key and the reply length are logged, never the reply
        // text.
        Log.d("NotificationAction", "Quick reply to ${senderKey.take(8)} (${text.length} chars)")
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                showReplySent(context, notificationId, messageRepository(context).sendTextMessage(senderKey, text).isSuccess)
            } finally {
                pending.finish()
            }
        }
    }

    private fun showReplySent(context: Context, notificationId: Int, sent: Boolean) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val newNotif = NotificationCompat.Builder(context, "oshi_messages")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentText(context.getString(if (sent) R.string.notification_reply_sent else R.string.notification_reply_failed))
            .build()
        // Reusing the same id replaces the original notification in place instead of posting a
        // second one.
        nm.notify(notificationId, newNotif)
    }

    /** Mark the sender's conversation read, which clears its unread count, and cancel the notification. */
    private fun handleMarkRead(context: Context, senderKey: String, notificationId: Int) {
        Log.d("NotificationAction", "Mark read for ${senderKey.take(8)}")
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Cancelling an id that is not showing does nothing.
        nm.cancel(notificationId)
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                messageRepository(context).markConversationAsRead(senderKey)
            } finally {
                pending.finish()
            }
        }
    }
}
