package com.jalvodor.messenger.service

import android.content.Context
import android.content.Intent
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.VideoProfile
import android.util.Log

/**
 * OshiConnection — a self-managed VoIP Connection for OSHI calls.
 *
 * Call control commands from Android's Telecom framework (answer, reject,
 * disconnect, hold) are routed here and forwarded to the app as package-local
 * broadcasts. When the connection is rejected or disconnected we destroy it.
 */
class OshiConnection(
    private val appContext: Context,
    private val peerKey: String,
    private val peerName: String,
    private val callId: String,
    private val isVideo: Boolean,
    private val isOutgoing: Boolean = false,
) : Connection() {

    /**
     * Captured when the object is built, not when the call goes active, so it includes ringing or
     * dialing time.
     */
    private val callStartTime = System.currentTimeMillis()

    /**
     * Logs the end of the call; nothing is written to the system call log.
     */
    private fun addToCallLog(type: Int) {
        Log.d(TAG, "Call ended: $peerName (type=$type)")
    }

    /**
     * Self-managed means the app draws its own call UI; Telecom only arbitrates audio focus and
     * competing calls.
     */
    init {
        setConnectionProperties(
            Connection.PROPERTY_SELF_MANAGED
        )
        setConnectionCapabilities(
            Connection.CAPABILITY_HOLD or
            Connection.CAPABILITY_SUPPORT_HOLD or
            Connection.CAPABILITY_MUTE
        )
        if (isVideo) {
            // Ors the video flag into the set just applied above, so the hold and mute
            // capabilities stay in place.
            setConnectionCapabilities(
                getConnectionCapabilities() or
                Connection.CAPABILITY_SUPPORTS_VT_LOCAL_BIDIRECTIONAL
            )
        }
        setAudioModeIsVoip(true)
    }

    // ── Call control callbacks ──────────────────────────────

    override fun onAnswer(videoState: Int) {
        Log.d(TAG, "onAnswer (videoState=$videoState)")
        // Moves the call to active before the broadcast, so receivers see a live connection.
        setActive()

        // Notify the app via broadcast
        appContext.sendBroadcast(Intent("com.jalvodor.messenger.CALL_ACCEPTED").apply {
            putExtra("caller_key", peerKey)
            putExtra("call_id", callId)
            setPackage(appContext.packageName)
        })
    }

    override fun onAnswer() {
        // The no-argument form picks the video state from how the call was created.
        onAnswer(if (isVideo) VideoProfile.STATE_BIDIRECTIONAL else VideoProfile.STATE_AUDIO_ONLY)
    }

    override fun onReject() {
        Log.d(TAG, "onReject")
        // An incoming rejection is logged as missed; an outgoing one stays outgoing.
        addToCallLog(if (isOutgoing) {
            android.provider.CallLog.Calls.OUTGOING_TYPE
        } else {
            android.provider.CallLog.Calls.MISSED_TYPE
        })
        setDisconnected(DisconnectCause(DisconnectCause.REJECTED))
        // After destroy() the connection is released, yet peerKey and callId are still plain
        // fields, so the broadcast below can still read them.
        destroy()

        appContext.sendBroadcast(Intent("com.jalvodor.messenger.CALL_DECLINED").apply {
            putExtra("caller_key", peerKey)
            putExtra("call_id", callId)
            setPackage(appContext.packageName)
        })
    }

    override fun onDisconnect() {
        Log.d(TAG, "onDisconnect")
        addToCallLog(if (isOutgoing) {
            android.provider.CallLog.Calls.OUTGOING_TYPE
        } else {
            android.provider.CallLog.Calls.INCOMING_TYPE
        })
        setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
        destroy()

        // Tell the app the call ended (the call engine listens for this action)
        appContext.sendBroadcast(Intent("com.jalvodor.messenger.call.END_CALL").apply {
            putExtra("caller_key", peerKey)
            setPackage(appContext.packageName)
        })
    }

    override fun onHold() {
        Log.d(TAG, "onHold")
        setOnHold()
    }

    override fun onUnhold() {
        Log.d(TAG, "onUnhold")
        setActive()
    }

    override fun onCallAudioStateChanged(state: CallAudioState?) {
        Log.d(TAG, "onCallAudioStateChanged: ${state?.route}")
    }

    /** Marks the call as active */
    fun setCallActive() {
        setActive()
    }

    /** Ends the call with the given disconnect cause and destroys the connection */
    fun endCall(cause: Int = DisconnectCause.REMOTE) {
        addToCallLog(if (isOutgoing) {
            android.provider.CallLog.Calls.OUTGOING_TYPE
        } else {
            android.provider.CallLog.Calls.INCOMING_TYPE
        })
        setDisconnected(DisconnectCause(cause))
        destroy()
    }

    companion object {
        private const val TAG = "OshiConnection"
    }
}
