/*
 * Keeps the list of scheduled calls between this identity and its peers, publishes it as a
 * StateFlow, and mirrors every change to SharedPreferences at once and to the Room table on a
 * background coroutine. Local actions (create, respond, cancel) and peer messages (invitations and
 * answers) each change the in-memory list first, then persist it, then set or cancel the
 * AlarmManager reminders, and some of them send a JSON message over VPSClient. At startup the
 * preferences copy is loaded synchronously and the Room rows are merged in afterwards.
 */
package com.jalvodor.messenger.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.local.ScheduledCallRecord
import com.jalvodor.messenger.network.vps.VPSClient
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Singleton holding the shared call list; every mutating method copies the current list, edits the
 * copy and assigns it back, so collectors see a new list object on each change.
 */
@Singleton
class ScheduledCallManager @Inject constructor(
    private val context: Context,
    private val vpsClient: VPSClient,
    private val database: AppDatabase
) {
    /**
     * SupervisorJob lets one failed database or network launch fail without cancelling the others;
     * all of them run on the IO dispatcher.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * One call appointment; scheduledTime is epoch milliseconds, and new instances get a random
     * UUID id and the device's default time zone unless values are supplied.
     */
    data class ScheduledCallEvent(
        val id: String = UUID.randomUUID().toString(),
        val creatorPublicKey: String,
        val peerPublicKey: String,
        val scheduledTime: Long,
        val timezone: String = java.util.TimeZone.getDefault().id,
        val isVideoCall: Boolean = false,
        val status: CallEventStatus = CallEventStatus.PENDING,
        val myResponse: ResponseStatus = ResponseStatus.PENDING,
        val createdAt: Long = System.currentTimeMillis()
    )

    enum class CallEventStatus {
        PENDING, CONFIRMED, CANCELLED, COMPLETED
    }

    enum class ResponseStatus {
        PENDING, ACCEPTED, DECLINED
    }

    /**
     * Backing list; entries are matched by id, which every lookup assumes is unique.
     */
    private val _scheduledCalls = MutableStateFlow<List<ScheduledCallEvent>>(emptyList())
    val scheduledCalls: StateFlow<List<ScheduledCallEvent>> = _scheduledCalls.asStateFlow()

    /** Saved contacts' names by public key, to show who a scheduled call is with. */
    val contactNames: Flow<Map<String, String>> = database.contactDao().getAllContacts()
        .map { contacts -> contacts.associate { it.publicKey to it.alias } }

    /**
     * Enums are stored by name so the Room row can hold plain strings.
     */
    private fun ScheduledCallEvent.toRecord(): ScheduledCallRecord = ScheduledCallRecord(
        id = id,
        creatorPublicKey = creatorPublicKey,
        peerPublicKey = peerPublicKey,
        scheduledTime = scheduledTime,
        timezone = timezone,
        isVideoCall = isVideoCall,
        status = status.name,
        myResponse = myResponse.name,
        createdAt = createdAt
    )

    /**
     * valueOf throws for any stored name that is not a constant of the enum.
     */
    private fun ScheduledCallRecord.toEvent(): ScheduledCallEvent = ScheduledCallEvent(
        id = id,
        creatorPublicKey = creatorPublicKey,
        peerPublicKey = peerPublicKey,
        scheduledTime = scheduledTime,
        timezone = timezone,
        isVideoCall = isVideoCall,
        status = CallEventStatus.valueOf(status),
        myResponse = ResponseStatus.valueOf(myResponse),
        createdAt = createdAt
    )

    init {
        // Load from SharedPreferences first
        loadFromPrefs()
        // Also load from Room DB and merge, keeping the first entry per id
        scope.launch {
            // Runs after loadFromPrefs has already filled the list, so the preferences entries
            // come first in the merge.
            val roomEvents = database.scheduledCallDao().getAllScheduledCallsList()
            if (roomEvents.isNotEmpty()) {
                val existing = _scheduledCalls.value
                // Only this merge sorts by scheduledTime; the other methods append new events to
                // the end.
                val merged = (existing + roomEvents.map { it.toEvent() })
                    .distinctBy { it.id }
                    .sortedBy { it.scheduledTime }
                _scheduledCalls.value = merged
            }
        }
    }

    fun createScheduledCall(
        peerPublicKey: String,
        scheduledTime: Long,
        isVideoCall: Boolean = false,
        myPublicKey: String
    ): ScheduledCallEvent {
        // The creator's own response is ACCEPTED at once while the event status stays PENDING
        // until the peer answers.
        val event = ScheduledCallEvent(
            creatorPublicKey = myPublicKey,
            peerPublicKey = peerPublicKey,
            scheduledTime = scheduledTime,
            isVideoCall = isVideoCall,
            myResponse = ResponseStatus.ACCEPTED
        )

        val updated = _scheduledCalls.value.toMutableList()
        updated.add(event)
        _scheduledCalls.value = updated
        // Preferences are written before the Room insert is launched, so the synchronous copy is
        // current even if the coroutine has not run yet.
        saveToPrefs()

        // Persist to Room DB
        scope.launch { database.scheduledCallDao().insert(event.toRecord()) }

        // Schedule local reminders
        scheduleReminders(event)

        // Notify peer
        notifyPeer(event)

        Log.d(TAG, "Created scheduled call: ${event.id} at ${java.util.Date(scheduledTime)}")
        return event
    }

    /**
     * Does nothing when eventId is not in the list, so no database write or message happens for an
     * unknown id.
     */
    fun respondToScheduledCall(eventId: String, accept: Boolean) {
        val current = _scheduledCalls.value.toMutableList()
        val index = current.indexOfFirst { it.id == eventId }
        if (index < 0) return

        val event = current[index]
        // Accepting gives ACCEPTED/CONFIRMED, declining gives DECLINED/CANCELLED.
        val response = if (accept) ResponseStatus.ACCEPTED else ResponseStatus.DECLINED
        val updatedEvent = event.copy(
            myResponse = response,
            status = if (accept) CallEventStatus.CONFIRMED else CallEventStatus.CANCELLED
        )
        current[index] = updatedEvent
        _scheduledCalls.value = current
        saveToPrefs()

        // Only a decline removes reminders; an accept keeps the ones set when the invitation
        // arrived.
        if (!accept) cancelReminders(eventId)

        // Persist response to Room DB
        scope.launch {
            database.scheduledCallDao().updateStatus(eventId, updatedEvent.status.name, updatedEvent.myResponse.name)
        }

        // Notify creator of response
        scope.launch {
            try {
                val json = org.json.JSONObject()
                json.put("type", "scheduled_call_response")
                json.put("eventId", eventId)
                json.put("accepted", accept)
                // The answer goes to the event's creator, who matches it in
                // handleScheduledCallResponse by id and sender key.
                vpsClient.sendMessage(event.creatorPublicKey, json.toString())
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send response: ${e.message}")
            }
        }

        Log.d(TAG, "Responded to scheduled call $eventId: accept=$accept")
    }

    /**
     * Marks the event CANCELLED but keeps it in the list; no message is sent to the peer.
     */
    fun cancelScheduledCall(eventId: String) {
        val current = _scheduledCalls.value.toMutableList()
        val index = current.indexOfFirst { it.id == eventId }
        if (index < 0) return

        val event = current[index]
        current[index] = event.copy(status = CallEventStatus.CANCELLED)
        _scheduledCalls.value = current
        saveToPrefs()

        // Cancel pending alarms
        cancelReminders(eventId)

        // Persist cancellation to Room DB
        scope.launch {
            // The stored response stays as it was; only the status changes.
            database.scheduledCallDao().updateStatus(eventId, CallEventStatus.CANCELLED.name, event.myResponse.name)
        }

        Log.d(TAG, "Cancelled scheduled call: $eventId")
    }

    fun handleIncomingScheduledCall(json: org.json.JSONObject) {
        // Missing fields fall back to defaults: a fresh UUID for the id, empty keys, zero time,
        // the local time zone.
        val event = ScheduledCallEvent(
            id = json.optString("eventId", UUID.randomUUID().toString()),
            creatorPublicKey = json.optString("creatorPublicKey", ""),
            peerPublicKey = json.optString("peerPublicKey", ""),
            scheduledTime = json.optLong("scheduledTime", 0),
            timezone = json.optString("timezone", java.util.TimeZone.getDefault().id),
            isVideoCall = json.optBoolean("isVideoCall", false),
            status = CallEventStatus.PENDING
        )

        // Invitations without a time or a creator key are dropped before the duplicate check, and
        // nothing is stored for them.
        if (event.scheduledTime == 0L || event.creatorPublicKey.isEmpty()) return

        val updated = _scheduledCalls.value.toMutableList()
        // Avoid duplicates
        if (updated.any { it.id == event.id }) return

        updated.add(event)
        _scheduledCalls.value = updated
        saveToPrefs()

        // Schedule reminders
        scheduleReminders(event)

        Log.d(TAG, "Received scheduled call invitation: ${event.id}")
    }

    /**
     * The peer's answer (respondToScheduledCall on its side) to an event this identity created:
     * an accept confirms the event, a decline cancels it. An answer from anyone but the event's
     * peer is ignored.
     */
    fun handleScheduledCallResponse(json: org.json.JSONObject, senderPublicKey: String) {
        val current = _scheduledCalls.value.toMutableList()
        // Both the event id and the sender must match, so an answer from a key other than the
        // event's peer finds no entry.
        val index = current.indexOfFirst { it.id == json.optString("eventId") && it.peerPublicKey == senderPublicKey }
        if (index < 0) return

        // optBoolean returns false when "accepted" is missing, so such a message cancels the
        // event.
        val updatedEvent = current[index].copy(status = if (json.optBoolean("accepted")) CallEventStatus.CONFIRMED else CallEventStatus.CANCELLED)
        current[index] = updatedEvent
        _scheduledCalls.value = current
        saveToPrefs()
        if (updatedEvent.status == CallEventStatus.CANCELLED) cancelReminders(updatedEvent.id)
        scope.launch { database.scheduledCallDao().updateStatus(updatedEvent.id, updatedEvent.status.name, updatedEvent.myResponse.name) }

        Log.d(TAG, "Scheduled call ${updatedEvent.id} answered: ${updatedEvent.status}")
    }

    /**
     * For a call at 10:00 this asks for alarms at 9:45 (code 1), 9:55 (code 2) and 10:00 (code 3);
     * scheduleAlarm skips any that are already past.
     */
    private fun scheduleReminders(event: ScheduledCallEvent) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return

        // 15 minutes before
        scheduleAlarm(alarmManager, event.id, event.scheduledTime - 15 * 60_000, 1)
        // 5 minutes before
        scheduleAlarm(alarmManager, event.id, event.scheduledTime - 5 * 60_000, 2)
        // At scheduled time
        scheduleAlarm(alarmManager, event.id, event.scheduledTime, 3)
    }

    private fun scheduleAlarm(alarmManager: AlarmManager, eventId: String, triggerTime: Long, requestCode: Int) {
        // Example: a call set 10 minutes from now gets only the 5-minute and on-time alarms,
        // because the 15-minute one is already past.
        if (triggerTime <= System.currentTimeMillis()) return

        // The receiver gets the event id and which of the three reminders fired.
        val intent = Intent(context, ScheduledCallReceiver::class.java).apply {
            putExtra("eventId", eventId)
            putExtra("reminderType", requestCode)
        }

        // The request code eventId.hashCode() plus 1 to 3 tells an event's three alarms apart;
        // cancelReminders rebuilds the same codes to find them.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            eventId.hashCode() + requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // setExactAndAllowWhileIdle throws SecurityException when the app may not set exact
        // alarms, and the catch then falls back to an inexact alarm.
        try {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerTime,
                pendingIntent
            )
        } catch (e: SecurityException) {
            Log.w(TAG, "Cannot set exact alarm: ${e.message}")
            // Fallback to inexact alarm
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent)
        }
    }

    private fun cancelReminders(eventId: String) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        for (requestCode in 1..3) {
            // No extras are needed here: PendingIntent matching ignores extras, so the same
            // receiver class and request code find the alarm set by scheduleAlarm.
            val intent = Intent(context, ScheduledCallReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                eventId.hashCode() + requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Cancelling a PendingIntent that has no alarm has no effect, so all three codes are
            // tried even when some alarms were skipped.
            alarmManager.cancel(pendingIntent)
        }
    }

    /**
     * The peer gets every field it needs to rebuild the event in handleIncomingScheduledCall,
     * including the same id, so both sides refer to one event.
     */
    private fun notifyPeer(event: ScheduledCallEvent) {
        scope.launch {
            try {
                val json = org.json.JSONObject()
                json.put("type", "scheduled_call_invite")
                json.put("eventId", event.id)
                json.put("creatorPublicKey", event.creatorPublicKey)
                json.put("peerPublicKey", event.peerPublicKey)
                json.put("scheduledTime", event.scheduledTime)
                json.put("timezone", event.timezone)
                json.put("isVideoCall", event.isVideoCall)
                vpsClient.sendMessage(event.peerPublicKey, json.toString())
            } catch (e: Exception) {
                Log.e(TAG, "Failed to notify peer: ${e.message}")
            }
        }
    }

    /**
     * Runs synchronously from init, before any other method can read the list.
     */
    private fun loadFromPrefs() {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // With nothing stored the list stays empty.
            val json = prefs.getString("events", null) ?: return
            // A parse error anywhere, including an unknown status name, is caught below and leaves
            // the list empty, because the list is only assigned after the loop.
            val array = org.json.JSONArray(json)
            val events = mutableListOf<ScheduledCallEvent>()
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                // id, keys and scheduledTime are required through getString and getLong; the other
                // fields fall back to defaults.
                events.add(
                    ScheduledCallEvent(
                        id = obj.getString("id"),
                        creatorPublicKey = obj.getString("creatorPublicKey"),
                        peerPublicKey = obj.getString("peerPublicKey"),
                        scheduledTime = obj.getLong("scheduledTime"),
                        timezone = obj.optString("timezone", java.util.TimeZone.getDefault().id),
                        isVideoCall = obj.optBoolean("isVideoCall", false),
                        status = CallEventStatus.valueOf(obj.optString("status", "PENDING")),
                        myResponse = ResponseStatus.valueOf(obj.optString("myResponse", "PENDING")),
                        createdAt = obj.optLong("createdAt", 0)
                    )
                )
            }
            // Filter out expired events
            val now = System.currentTimeMillis()
            // The comparison is strict: an event scheduled exactly one hour before now is dropped.
            _scheduledCalls.value = events.filter { it.scheduledTime > now - 3600_000 } // Keep events up to 1 hour past
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load scheduled calls: ${e.message}")
        }
    }

    /**
     * The whole list is written again on each call under a single "events" key, in the format
     * loadFromPrefs reads back.
     */
    private fun saveToPrefs() {
        try {
            val array = org.json.JSONArray()
            _scheduledCalls.value.forEach { event ->
                val obj = org.json.JSONObject()
                obj.put("id", event.id)
                obj.put("creatorPublicKey", event.creatorPublicKey)
                obj.put("peerPublicKey", event.peerPublicKey)
                obj.put("scheduledTime", event.scheduledTime)
                obj.put("timezone", event.timezone)
                obj.put("isVideoCall", event.isVideoCall)
                obj.put("status", event.status.name)
                obj.put("myResponse", event.myResponse.name)
                obj.put("createdAt", event.createdAt)
                array.put(obj)
            }
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // apply() writes asynchronously, so the caller is not blocked on disk I/O.
            prefs.edit().putString("events", array.toString()).apply()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save scheduled calls: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "ScheduledCallManager"
        /**
         * Public so other code can open the same preferences file.
         */
        const val PREFS_NAME = "scheduled_calls"
    }
}
