/*
 * Turns a reminder alarm into a notification for a scheduled call. onReceive reads the event id
 * and reminder slot from the intent and finds the event synchronously in the JSON list kept in
 * ScheduledCallManager's preferences. It then uses goAsync to look up the contact name on an IO
 * coroutine and post the notification. The notification id and the tap intent's request code are
 * both the call id's hash, so all reminders for one call share one notification.
 */
package com.jalvodor.messenger.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.jalvodor.messenger.R
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.model.ScheduledCallNotification
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Receives the reminder alarms ScheduledCallManager sets for a scheduled call (slot 1: 15
 * minutes before, 2: 5 minutes before, 3: at the scheduled time) and posts a notification for
 * the call. The call is looked up in the list ScheduledCallManager stores; an event id that is
 * no longer there, or a call that was cancelled, posts nothing.
 */
class ScheduledCallReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "ScheduledCallReceiver"
        /**
         * These extra keys must match the ones the alarm intents carry, or every alarm is dropped
         * at the first lookup.
         */
        private const val EXTRA_EVENT_ID = "eventId"
        private const val EXTRA_REMINDER_TYPE = "reminderType"
        private const val CHANNEL_ID = "oshi_scheduled_calls"

        /** Minutes before the call for each reminder slot. */
        private fun minutesBefore(reminderType: Int): Int = when (reminderType) {
            // Any slot other than 1 or 2, including the default 3, gives 0, which postReminder
            // shows as "now".
            1 -> 15
            2 -> 5
            else -> 0
        }
    }

    /**
     * Each receiver instance makes its own scope. The coroutine outlives onReceive only because
     * goAsync keeps the broadcast pending until finish is called.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun onReceive(context: Context, intent: Intent) {
        // An alarm without an event id is ignored. A missing reminder type counts as slot 3, the
        // at-time reminder.
        val eventId = intent.getStringExtra(EXTRA_EVENT_ID) ?: return
        val reminderType = intent.getIntExtra(EXTRA_REMINDER_TYPE, 3)
        // This lookup runs on the main thread before goAsync, so a missing or cancelled event
        // returns without starting a coroutine.
        val event = findStoredEvent(context, eventId)
        if (event == null) {
            Log.w(TAG, "No scheduled call $eventId for reminder $reminderType")
            return
        }

        // The contact lookup reads the database, so it runs off the main thread while the
        // broadcast is kept alive.
        val pendingResult = goAsync()
        scope.launch {
            try {
                val reminder = ScheduledCallNotification(
                    callId = eventId,
                    peerName = peerName(context, event),
                    scheduledTime = event.getLong("scheduledTime"),
                    isVideoCall = event.optBoolean("isVideoCall", false),
                    minutesUntilCall = minutesBefore(reminderType)
                )
                postReminder(context, reminder)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to post reminder for $eventId: ${e.message}")
            } finally {
                // finish runs in finally, so the pending broadcast is released even when the
                // contact lookup or the notification throws.
                pendingResult.finish()
            }
        }
    }

    /** The stored event with [eventId], unless it is missing or cancelled. */
    private fun findStoredEvent(context: Context, eventId: String): JSONObject? {
        val prefs = context.getSharedPreferences(ScheduledCallManager.PREFS_NAME, Context.MODE_PRIVATE)
        // When nothing is stored under "events", there is no event to find.
        val events = JSONArray(prefs.getString("events", null) ?: return null)
        for (i in 0 until events.length()) {
            val event = events.getJSONObject(i)
            // The first entry with a matching id decides. Later entries with the same id are never
            // looked at.
            if (event.optString("id") != eventId) continue
            // An event without a status counts as PENDING, so only an explicit CANCELLED status
            // suppresses the reminder. Any other status still posts one.
            val status = event.optString("status", ScheduledCallManager.CallEventStatus.PENDING.name)
            return event.takeIf { status != ScheduledCallManager.CallEventStatus.CANCELLED.name }
        }
        return null
    }

    /**
     * The other side's contact name. An event holds both keys and one of them is ours, which is
     * no contact; if neither is a saved contact, the start of the creator's key stands in.
     */
    private suspend fun peerName(context: Context, event: JSONObject): String {
        val creator = event.optString("creatorPublicKey")
        val contactDao = AppDatabase.getInstance(context).contactDao()
        // Empty keys are skipped. The peer key is tried before the creator key, and the first one
        // that is a saved contact supplies the alias.
        for (key in listOf(event.optString("peerPublicKey"), creator)) {
            if (key.isEmpty()) continue
            contactDao.getContactByPublicKey(key)?.let { return it.alias }
        }
        // With no saved contact, the creator key is cut to its first 8 characters plus an
        // ellipsis. An empty creator key gives the ellipsis alone.
        return creator.take(8) + "…"
    }

    private fun postReminder(context: Context, reminder: ScheduledCallNotification) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created on every post. Android keeps the channel that already exists, so
        // repeating the call does not duplicate it.
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Scheduled calls", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Reminders of scheduled calls"
            }
        )

        val kind = if (reminder.isVideoCall) "Video call" else "Call"
        // Slot 1 on a video call gives "Video call with <name> in 15 min". Slot 3 gives "Video
        // call with <name> now".
        val title = if (reminder.minutesUntilCall > 0) {
            "$kind with ${reminder.peerName} in ${reminder.minutesUntilCall} min"
        } else {
            "$kind with ${reminder.peerName} now"
        }
        // The time is formatted in the device's default locale and time zone when the reminder is
        // posted.
        val time = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(reminder.scheduledTime))

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(if (reminder.isVideoCall) R.drawable.ic_videocam else R.drawable.ic_call)
            .setContentTitle(title)
            .setContentText("Scheduled for $time")
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
        // No tap action is set when the package has no launch intent. The request code is the call
        // id's hash, the same value as the notification id.
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let { launch ->
            builder.setContentIntent(
                PendingIntent.getActivity(
                    context, reminder.callId.hashCode(), launch,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
        }

        // One notification per call: a later reminder replaces the earlier one.
        notificationManager.notify(reminder.callId.hashCode(), builder.build())
    }
}
