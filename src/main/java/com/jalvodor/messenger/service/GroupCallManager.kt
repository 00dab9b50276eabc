package com.jalvodor.messenger.service

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import com.jalvodor.messenger.data.local.GroupDao
import com.jalvodor.messenger.data.model.Group
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.vps.CallSignal
import com.jalvodor.messenger.network.vps.CallSignalType
import com.jalvodor.messenger.network.vps.VPSClient
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Manages group call sessions.
 *
 * Call control messages are sent to each member as `CALL_REQUEST` signals through
 * the VPSClient, carrying a JSON payload marked with type `group_call`.
 * The active session is persisted to SharedPreferences and restored on startup.
 * An invite names only the group's id: its name and members come from [groupDao]. It also carries
 * the session's audio key, sealed for its recipient; while this device is in the call,
 * [GroupCallAudio] sends its microphone to the other joined members and plays theirs.
 */
@Singleton
class GroupCallManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val vpsClient: VPSClient,
    private val groupDao: GroupDao,
    private val cryptoManager: CryptoManager
) {
    companion object {
        private const val TAG = "GroupCallManager"
        private const val PREFS_NAME = "group_call_session"
        private const val PREF_SESSION_JSON = "active_session_json"
    }

    /**
     * SupervisorJob keeps one failed send or timer from cancelling the other coroutines in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val _groupCallState = MutableStateFlow<GroupCallSession?>(null)
    val groupCallState: StateFlow<GroupCallSession?> = _groupCallState.asStateFlow()

    private val _isMuted = MutableStateFlow(false)
    val isMuted: StateFlow<Boolean> = _isMuted.asStateFlow()

    private val _isSpeakerOn = MutableStateFlow(false)
    val isSpeakerOn: StateFlow<Boolean> = _isSpeakerOn.asStateFlow()

    private val _callDuration = MutableStateFlow(0L)
    val callDuration: StateFlow<Long> = _callDuration.asStateFlow()

    private var durationJob: Job? = null

    /** The AES-GCM key the session's audio frames are sealed with (the initiator makes it). */
    private var sessionKey: ByteArray? = null
    internal val audio = GroupCallAudio(context, vpsClient, cryptoManager, scope, groupCallState, isMuted)

    init {
        // Restore any persisted active group call session on startup
        restoreSessionFromPrefs()
    }

    // ── Initiating a group call ──────────────────────────────────────────────

    /**
     * Start a group call to all members of a Group.
     * Sends a `call_request` signal (as JSON within the VPS payload) to each member.
     */
    fun initiateGroupCall(group: Group, myPublicKey: String, isVideo: Boolean) {
        // Any existing state blocks a new call, including an ENDED one still waiting the 300 ms
        // before it clears.
        if (_groupCallState.value != null) {
            Log.w(TAG, "Already in a group call — ignoring initiateGroupCall()")
            return
        }

        val sessionId = UUID.randomUUID().toString()
        // The initiator is left out of participants, so the "x/y" count in the join log is
        // measured against the other members only.
        val otherMembers = group.memberPublicKeys.filter { it != myPublicKey }

        val key = cryptoManager.generateSymmetricKey()
        sessionKey = key
        val session = GroupCallSession(
            sessionId = sessionId,
            groupId = group.id,
            groupName = group.name,
            participants = otherMembers,
            initiatorKey = myPublicKey,
            myPublicKey = myPublicKey,
            isVideo = isVideo,
            status = GroupCallStatus.RINGING
        )
        _groupCallState.value = session
        persistSession(session)

        Log.d(TAG, "Initiating group call $sessionId for group ${group.name} " +
                "(${otherMembers.size} others, video=$isVideo)")

        scope.launch {
            // Sends are made one after another on IO; a failing member is logged in sendSignal and
            // does not stop the rest.
            for (memberKey in otherMembers) {
                // Signal payload: a JSON marker identifying this as a group call invite, with the
                // audio key sealed for this member
                val signalPayload = buildSignalPayload(
                    action = "invite",
                    groupId = group.id,
                    sessionId = sessionId,
                    initiator = myPublicKey,
                    isVideo = isVideo,
                    sealedKey = runCatching { cryptoManager.encryptCallSignal(key, memberKey) }.getOrNull()
                )
                sendSignal(memberKey, myPublicKey, sessionId, signalPayload)
            }
        }
    }

    // ── Joining a group call ─────────────────────────────────────────────────

    /**
     * Join an existing group call.
     */
    fun joinGroupCall(
        sessionId: String,
        groupId: String,
        groupName: String,
        initiatorKey: String,
        myPublicKey: String,
        participants: List<String>,
        isVideo: Boolean
    ) {
        // Joining sets the session straight to ACTIVE with me and those whose "join" arrived while
        // it rang; others become joined as their "join" signals arrive.
        val joinedBefore = _groupCallState.value?.takeIf { it.sessionId == sessionId }?.joinedParticipants.orEmpty()
        val session = GroupCallSession(
            sessionId = sessionId,
            groupId = groupId,
            groupName = groupName,
            participants = participants,
            initiatorKey = initiatorKey,
            myPublicKey = myPublicKey,
            isVideo = isVideo,
            status = GroupCallStatus.ACTIVE,
            joinedParticipants = joinedBefore + myPublicKey
        )
        _groupCallState.value = session
        persistSession(session)
        startDurationTimer()
        startAudio()

        scope.launch {
            // Notify all existing participants that we joined
            val signalPayload = buildSignalPayload(
                action = "join",
                groupId = groupId,
                sessionId = sessionId,
                initiator = initiatorKey,
                isVideo = isVideo
            )
            // The initiator is not in the participants list sent by the inviter, so it is added
            // back; distinct() stops a double message if the caller's list already has it.
            val allParticipantsToNotify = (participants + initiatorKey).filter { it != myPublicKey }.distinct()
            for (memberKey in allParticipantsToNotify) {
                sendSignal(memberKey, myPublicKey, sessionId, signalPayload)
            }
        }
    }

    // ── Participant joined signal ────────────────────────────────────────────

    /**
     * Called when a participant signals they joined.
     */
    fun onParticipantJoined(participantKey: String) {
        val session = _groupCallState.value ?: return
        // A join makes the initiator's call ACTIVE; an invitee's rings on until it joins too.
        val updated = session.copy(
            status = if (session.initiatorKey == session.myPublicKey) GroupCallStatus.ACTIVE else session.status,
            joinedParticipants = session.joinedParticipants + participantKey
        )
        _groupCallState.value = updated
        persistSession(updated)
        // Checked on the pre-copy status, so the timer starts only on the first join for an
        // initiator; later joins, or joins while ACTIVE, leave the running count untouched.
        if (session.status == GroupCallStatus.RINGING && updated.status == GroupCallStatus.ACTIVE) {
            startDurationTimer()
            startAudio()
        }
        Log.d(TAG, "Participant joined: $participantKey (joined=${updated.joinedParticipants.size}/${updated.participants.size})")
    }

    // ── Leaving a group call ─────────────────────────────────────────────────

    /**
     * Leave the group call without ending it for everyone.
     */
    fun leaveGroupCall() {
        val session = _groupCallState.value ?: return
        Log.d(TAG, "Leaving group call ${session.sessionId}")

        scope.launch {
            val signalPayload = buildSignalPayload(
                action = "leave",
                groupId = session.groupId,
                sessionId = session.sessionId,
                initiator = session.initiatorKey,
                isVideo = session.isVideo
            )
            val allParticipants = (session.participants + session.initiatorKey)
                .filter { it != session.myPublicKey }
                .distinct()
            for (memberKey in allParticipants) {
                sendSignal(memberKey, session.myPublicKey, session.sessionId, signalPayload)
            }
        }

        // The state changes right away while the leave signals go out in the background; the
        // session values were captured first, so the sends still have what they need.
        terminateSession()
    }

    /**
     * End the group call for all participants (only the initiator can do this).
     */
    fun endGroupCallForAll() {
        val session = _groupCallState.value ?: return
        // A non-initiator calling this falls back to leaving, so only the initiator's call sends
        // "end" and the local session still terminates either way.
        if (session.myPublicKey != session.initiatorKey) {
            // Non-initiators can only leave
            leaveGroupCall()
            return
        }

        Log.d(TAG, "Ending group call ${session.sessionId} for all participants")

        scope.launch {
            val signalPayload = buildSignalPayload(
                action = "end",
                groupId = session.groupId,
                sessionId = session.sessionId,
                initiator = session.initiatorKey,
                isVideo = session.isVideo
            )
            // Only participants are addressed; the initiator is myself here, and initiateGroupCall
            // already filtered myPublicKey out of the list.
            for (memberKey in session.participants) {
                sendSignal(memberKey, session.myPublicKey, session.sessionId, signalPayload)
            }
        }

        terminateSession()
    }

    // ── Incoming signal handling ─────────────────────────────────────────────

    /**
     * Handle incoming call signals that are part of a group call.
     */
    fun handleIncomingSignal(signal: CallSignal, myPublicKey: String) {
        // Payloads that are not JSON or lack type "group_call" are ignored here, so ordinary
        // one-to-one CALL_REQUEST signals pass through unchanged.
        val payloadStr = String(signal.payload, Charsets.UTF_8)
        val payloadJson = runCatching { JSONObject(payloadStr) }.getOrNull() ?: return

        val type = payloadJson.optString("type")
        if (type != "group_call") return

        val action = payloadJson.optString("action")
        val sessionId = payloadJson.optString("sessionId")
        val groupId = payloadJson.optString("groupId")
        val initiator = payloadJson.optString("initiator")
        val isVideo = payloadJson.optBoolean("isVideo", false)

        Log.d(TAG, "Incoming group_call signal: action=$action sessionId=$sessionId")

        // An incoming invite rings: it becomes this device's RINGING session, and joining goes
        // through joinGroupCall with the caller supplying the session details.
        when (action) {
            "invite" -> ringInvite(groupId, sessionId, initiator, myPublicKey, isVideo, payloadJson.optString("sessionKey"))
            "join" -> {
                val session = _groupCallState.value
                if (session != null && session.sessionId == sessionId) {
                    // The joiner is taken from the signal sender, not the payload, and
                    // joinedParticipants is a set, so a repeated join does not inflate the count.
                    onParticipantJoined(signal.senderPublicKey)
                }
            }
            "leave" -> {
                val session = _groupCallState.value
                if (session != null && session.sessionId == sessionId) {
                    val updated = session.copy(
                        joinedParticipants = session.joinedParticipants - signal.senderPublicKey
                    )
                    _groupCallState.value = updated
                    persistSession(updated)
                    Log.d(TAG, "Participant left: ${signal.senderPublicKey}")
                }
            }
            "end" -> {
                val session = _groupCallState.value
                // Only the initiator of the matching session can end it for this device; an "end"
                // from anyone else is ignored.
                if (session != null && session.sessionId == sessionId &&
                    signal.senderPublicKey == session.initiatorKey
                ) {
                    Log.d(TAG, "Group call ended by initiator")
                    terminateSession()
                }
            }
        }
    }

    /**
     * Ring for an invite to a group this device knows, unless a group call is already on: the
     * session waits, RINGING, until this device joins it or leaves it.
     */
    private fun ringInvite(groupId: String, sessionId: String, initiator: String, myPublicKey: String, isVideo: Boolean, sealedKey: String) {
        if (_groupCallState.value != null) return
        scope.launch {
            val group = groupDao.getGroupById(groupId) ?: return@launch
            sessionKey = runCatching { cryptoManager.decryptCallSignal(Base64.decode(sealedKey, Base64.NO_WRAP), initiator) }
                .onFailure { Log.w(TAG, "Group call $sessionId came without a readable audio key") }
                .getOrNull()
            _groupCallState.value = GroupCallSession(
                sessionId = sessionId,
                groupId = groupId,
                groupName = group.name,
                participants = group.memberPublicKeys.filter { it != initiator },
                initiatorKey = initiator,
                myPublicKey = myPublicKey,
                isVideo = isVideo,
                status = GroupCallStatus.RINGING
            )
            Log.d(TAG, "Group call $sessionId for ${group.name} is ringing")
        }
    }

    // ── Audio controls ───────────────────────────────────────────────────────

    fun toggleMute() {
        // The capture loop sends nothing while muted; terminateSession puts mute and speaker back
        // to false for the next call.
        _isMuted.value = !_isMuted.value
        Log.d(TAG, "Group call mute: ${_isMuted.value}")
    }

    fun toggleSpeaker() {
        _isSpeakerOn.value = !_isSpeakerOn.value
        audio.setSpeaker(_isSpeakerOn.value)
        Log.d(TAG, "Group call speaker: ${_isSpeakerOn.value}")
    }

    /**
     * Audio packets the relay poll hands on: those of the session this device is in are its
     * members' voices. Returns false for any other call's packets.
     */
    fun handleAudioPacket(callId: String, packet: ByteArray): Boolean {
        val session = _groupCallState.value
        if (session?.sessionId != callId) return false
        // A member heard is in the call, even if its "join" came before this device's invite did.
        val sender = audio.receive(packet) ?: return true
        if (sender != session.initiatorKey && sender !in session.joinedParticipants) onParticipantJoined(sender)
        return true
    }

    // ── Private helpers ──────────────────────────────────────────────────────

    private fun buildSignalPayload(
        action: String,
        groupId: String,
        sessionId: String,
        initiator: String,
        isVideo: Boolean,
        sealedKey: ByteArray? = null
    ): ByteArray {
        return JSONObject().apply {
            put("type", "group_call")
            put("action", action)
            put("groupId", groupId)
            put("sessionId", sessionId)
            put("initiator", initiator)
            put("isVideo", isVideo)
            sealedKey?.let { put("sessionKey", Base64.encodeToString(it, Base64.NO_WRAP)) }
        }.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * Every group message goes as a CALL_REQUEST; the action lives only in the JSON payload, which
     * handleIncomingSignal reads back.
     */
    private suspend fun sendSignal(
        recipientKey: String,
        senderKey: String,
        sessionId: String,
        payload: ByteArray
    ) {
        // Exceptions are caught per recipient so one bad send cannot cancel the loop in the
        // caller's coroutine.
        try {
            val signal = CallSignal(
                callId = sessionId,
                senderPublicKey = senderKey,
                type = CallSignalType.CALL_REQUEST,
                payload = payload,
                timestamp = System.currentTimeMillis(),
                privacyMode = callPrivacyMode(context)
            )
            val sent = vpsClient.sendCallSignal(recipientKey, signal)
            if (!sent) {
                Log.w(TAG, "Failed to send group call signal to $recipientKey")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error sending group call signal to $recipientKey: ${e.message}")
        }
    }

    private fun startDurationTimer() {
        // Cancelling first keeps at most one ticker running; the count restarts at 0 and goes up
        // once per second, e.g. 90 after a minute and a half.
        durationJob?.cancel()
        _callDuration.value = 0L
        durationJob = scope.launch {
            while (isActive) {
                delay(1_000L)
                _callDuration.value += 1
            }
        }
    }

    /** This device is in the call: its microphone goes to the others and theirs play here. */
    private fun startAudio() {
        val key = sessionKey
        if (key == null) Log.w(TAG, "No audio key for the group call; it stays silent")
        else audio.start(key, _isSpeakerOn.value)
    }

    private fun terminateSession() {
        audio.stop()
        sessionKey = null
        durationJob?.cancel()
        durationJob = null
        _callDuration.value = 0L
        _isMuted.value = false
        _isSpeakerOn.value = false

        // Publishing ENDED first lets observers see the end before the state goes null 300 ms
        // later; with no session, current is null and the state stays null.
        val current = _groupCallState.value
        _groupCallState.value = current?.copy(status = GroupCallStatus.ENDED)
        // This delayed clear is not tied to the session: if a new call starts within 300 ms, it is
        // wiped to null and its persisted copy removed.
        scope.launch {
            delay(300) // keep the ENDED state briefly before clearing
            _groupCallState.value = null
            clearPersistedSession()
        }
    }

    // ── Session persistence ──────────────────────────────────────────────────

    private fun persistSession(session: GroupCallSession) {
        try {
            val json = JSONObject().apply {
                put("sessionId", session.sessionId)
                put("groupId", session.groupId)
                put("groupName", session.groupName)
                put("initiatorKey", session.initiatorKey)
                put("myPublicKey", session.myPublicKey)
                put("isVideo", session.isVideo)
                put("status", session.status.name)
                put("startedAt", session.startedAt)
                put("participants", JSONArray(session.participants))
                // The set is turned into a list because JSONArray is built from a collection and
                // restore reads it back into a set.
                put("joinedParticipants", JSONArray(session.joinedParticipants.toList()))
            }
            // apply() writes asynchronously; a crash right after it may lose the latest state.
            prefs.edit().putString(PREF_SESSION_JSON, json.toString()).apply()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to persist session: ${e.message}")
        }
    }

    private fun clearPersistedSession() {
        prefs.edit().remove(PREF_SESSION_JSON).apply()
    }

    private fun restoreSessionFromPrefs() {
        val jsonStr = prefs.getString(PREF_SESSION_JSON, null) ?: return
        try {
            val json = JSONObject(jsonStr)
            // An unknown or missing status string makes this return without clearing prefs, so the
            // same stored JSON is read again on every start; any other parse failure falls to the
            // catch, which clears it.
            val status = runCatching { GroupCallStatus.valueOf(json.getString("status")) }.getOrElse { return }
            // A session saved as ENDED was mid-teardown when the process stopped (the 300 ms clear
            // never ran), so it is dropped instead of restored.
            if (status == GroupCallStatus.ENDED) {
                clearPersistedSession()
                return
            }

            val participantsArr = json.getJSONArray("participants")
            val participants = (0 until participantsArr.length()).map { participantsArr.getString(it) }

            val joinedArr = json.getJSONArray("joinedParticipants")
            val joined = (0 until joinedArr.length()).map { joinedArr.getString(it) }.toSet()

            val session = GroupCallSession(
                sessionId = json.getString("sessionId"),
                groupId = json.getString("groupId"),
                groupName = json.getString("groupName"),
                participants = participants,
                initiatorKey = json.getString("initiatorKey"),
                myPublicKey = json.getString("myPublicKey"),
                isVideo = json.getBoolean("isVideo"),
                status = status,
                startedAt = json.getLong("startedAt"),
                joinedParticipants = joined
            )
            _groupCallState.value = session
            Log.d(TAG, "Restored group call session ${session.sessionId} from prefs (status=$status)")
            // Restored RINGING sessions get no timer; the timer starts from zero, not from
            // startedAt, so elapsed time before the restart is not counted.
            if (status == GroupCallStatus.ACTIVE) {
                startDurationTimer()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to restore session from prefs: ${e.message}")
            clearPersistedSession()
        }
    }
}
