/*
 * Connects the app's calls to Android Telecom through one self-managed phone account. The static
 * helpers register that account and ask Telecom to ring or dial, putting caller details in Bundle
 * extras. Telecom then calls back into the service, which reads those extras back and builds an
 * OshiConnection in the ringing or dialing state. Each new connection is stored in
 * currentConnection, where the call engine picks it up to mark it active or end it.
 */
package com.jalvodor.messenger.service

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import android.util.Log

/**
 * OshiConnectionService — Android Telecom ConnectionService
 *
 * Provides VoIP call integration through a self-managed PhoneAccount so
 * incoming and outgoing calls are handled by the Telecom framework.
 *
 * Register in AndroidManifest under android:name=".service.OshiConnectionService"
 * with android:permission="android.permission.BIND_TELECOM_CONNECTION_SERVICE"
 */
class OshiConnectionService : ConnectionService() {

    /**
     * Keys shared by the request side (addIncomingCall, placeOutgoingCall) and the read side
     * (onCreate…Connection), so both sides must use the same names.
     */
    companion object {
        private const val TAG = "OshiConnectionService"
        const val EXTRA_CALLER_KEY = "caller_key"
        const val EXTRA_CALLER_NAME = "caller_name"
        const val EXTRA_CALL_ID = "call_id"
        const val EXTRA_IS_VIDEO = "is_video"

        /**
         * The connection of the call in progress: the call engine marks it active once the call
         * is answered and ends it with the call.
         */
        @Volatile
        var currentConnection: OshiConnection? = null

        /**
         * Register an OSHI PhoneAccount with the Android Telecom framework.
         * Must be called once before placing/receiving self-managed calls.
         */
        fun registerPhoneAccount(context: Context) {
            // Any exception from the Telecom system service is logged and swallowed, so the caller
            // never sees a registration failure.
            try {
                val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
                val handle = getPhoneAccountHandle(context)
                // PROPERTY_SELF_MANAGED on OshiConnection only fits an account with
                // CAPABILITY_SELF_MANAGED, and the "sip" scheme matches the URIs built from peer
                // keys below.
                val account = PhoneAccount.builder(handle, "OSHI Messenger")
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                    .addSupportedUriScheme("sip")
                    .build()
                telecomManager.registerPhoneAccount(account)
                Log.d(TAG, "PhoneAccount registered")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to register PhoneAccount: ${e.message}")
            }
        }

        /**
         * A new but equal handle is built on every call from this service's component and the
         * fixed id "OSHI". Registration and each later call therefore point Telecom at the same
         * account.
         */
        fun getPhoneAccountHandle(context: Context): PhoneAccountHandle {
            val component = ComponentName(context, OshiConnectionService::class.java)
            return PhoneAccountHandle(component, "OSHI")
        }

        /**
         * Add an incoming call via Telecom (shows system call UI).
         */
        fun addIncomingCall(context: Context, callerKey: String, callerName: String, callId: String, isVideo: Boolean) {
            try {
                val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
                // The account handle goes both in the extras and as the first argument to
                // addNewIncomingCall.
                val extras = Bundle().apply {
                    putString(EXTRA_CALLER_KEY, callerKey)
                    putString(EXTRA_CALLER_NAME, callerName)
                    putString(EXTRA_CALL_ID, callId)
                    putBoolean(EXTRA_IS_VIDEO, isVideo)
                    putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, getPhoneAccountHandle(context))
                }
                telecomManager.addNewIncomingCall(getPhoneAccountHandle(context), extras)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to add incoming call via Telecom: ${e.message}")
            }
        }

        /**
         * Dialing is asynchronous. On success Telecom later calls onCreateOutgoingConnection, and
         * nothing is returned here.
         */
        fun placeOutgoingCall(context: Context, peerKey: String, peerName: String, isVideo: Boolean) {
            try {
                val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
                val extras = Bundle().apply {
                    // Telecom hands onCreateOutgoingConnection only this inner bundle, as the
                    // request's extras.
                    putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, Bundle().apply {
                        putString(EXTRA_CALLER_KEY, peerKey)
                        putString(EXTRA_CALLER_NAME, peerName)
                        putBoolean(EXTRA_IS_VIDEO, isVideo)
                    })
                    putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, getPhoneAccountHandle(context))
                }
                // Place via Telecom so the call appears in the system UI
                telecomManager.placeCall(Uri.fromParts("sip", peerKey.take(16), null), extras)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to place call via Telecom: ${e.message}")
            }
        }
    }

    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ): Connection {
        // A null request becomes an empty Bundle, so the fields fall back to an empty key and id
        // and the name "Unknown" instead of throwing.
        val extras = request?.extras ?: Bundle()
        val callerKey = extras.getString(EXTRA_CALLER_KEY, "")
        val callerName = extras.getString(EXTRA_CALLER_NAME, "Unknown")
        val callId = extras.getString(EXTRA_CALL_ID, "")
        val isVideo = extras.getBoolean(EXTRA_IS_VIDEO, false)

        Log.d(TAG, "onCreateIncomingConnection: $callerName ($callId)")

        val connection = OshiConnection(
            appContext = applicationContext,
            peerKey = callerKey,
            peerName = callerName,
            callId = callId,
            isVideo = isVideo
        )
        // Steps run in order: initializing, then address, display name and optional bidirectional
        // video, and finally ringing. The ringing state is set only once the system call UI has
        // everything to show.
        connection.setInitializing()
        connection.setAddress(Uri.fromParts("sip", callerKey.take(16), null), TelecomManager.PRESENTATION_ALLOWED)
        connection.setCallerDisplayName(callerName, TelecomManager.PRESENTATION_ALLOWED)
        if (isVideo) {
            connection.setVideoState(VideoProfile.STATE_BIDIRECTIONAL)
        }
        connection.setRinging()
        // This overwrites any earlier connection, so only the newest call is reachable through
        // currentConnection.
        currentConnection = connection
        return connection
    }

    override fun onCreateOutgoingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ): Connection {
        // These extras hold only the inner EXTRA_OUTGOING_CALL_EXTRAS bundle, so the same keys are
        // read here as in the incoming path.
        val extras = request?.extras ?: Bundle()
        val peerKey = extras.getString(EXTRA_CALLER_KEY, "")
        val peerName = extras.getString(EXTRA_CALLER_NAME, "Unknown")
        val isVideo = extras.getBoolean(EXTRA_IS_VIDEO, false)

        Log.d(TAG, "onCreateOutgoingConnection: $peerName")

        // An outgoing request carries no call id, so callId is passed as an empty string.
        // isOutgoing keeps its default, so the connection's ending paths take the incoming or
        // missed branch.
        val connection = OshiConnection(
            appContext = applicationContext,
            peerKey = peerKey,
            peerName = peerName,
            callId = "",
            isVideo = isVideo
        )
        connection.setInitializing()
        connection.setAddress(Uri.fromParts("sip", peerKey.take(16), null), TelecomManager.PRESENTATION_ALLOWED)
        connection.setCallerDisplayName(peerName, TelecomManager.PRESENTATION_ALLOWED)
        // Telecom shows the call as dialing until the call engine calls setCallActive on
        // currentConnection.
        connection.setDialing()
        currentConnection = connection
        return connection
    }

    /**
     * Telecom calls this when it refuses the incoming call. It only writes a log entry and does
     * not change currentConnection.
     */
    override fun onCreateIncomingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ) {
        Log.e(TAG, "onCreateIncomingConnectionFailed -- falling back to notification")
    }

    /**
     * Like the incoming case, this only writes a log entry and does not change currentConnection.
     */
    override fun onCreateOutgoingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ) {
        Log.e(TAG, "onCreateOutgoingConnectionFailed")
    }
}
