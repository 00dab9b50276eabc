package com.jalvodor.messenger.service

import android.content.Context
import android.util.Log
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.vps.VPSClient
import com.jalvodor.messenger.ui.viewmodel.SettingsViewModel
import com.jalvodor.messenger.ui.viewmodel.dataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import org.json.JSONObject

/**
 * Manages typing indicators for chat conversations.
 *
 * Protocol:
 * - While the user types, a special typing indicator message is sent (throttled)
 * - When the input is cleared, a stop typing indicator is sent
 * - Recipients show "typing..." until they receive a stop or timeout expires
 */
@Singleton
class TypingIndicatorManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val cryptoManager: CryptoManager,
    private val vpsClient: VPSClient
) {
    companion object {
        private const val TAG = "TypingIndicatorManager"
        private const val TYPING_PREFIX = "✍️TYPING✍️"  // Special marker for typing indicator
        private const val TYPING_PREFIX_IOS = "⌨️TYPING⌨️"  // Alternate marker accepted on receipt
        private const val TYPING_TIMEOUT_MS = 5000L  // Stop showing typing after 5 seconds of no activity
        private const val SEND_INTERVAL_MS = 3000L  // Minimum interval between typing indicator sends
    }

    // Recipient the user is currently typing to
    private var currentRecipient: String? = null

    // Last time we sent a typing indicator
    private var lastSendTime = 0L

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Track who is currently typing to us (sender public key -> true)
    private val _typingStatus = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val typingStatus: StateFlow<Map<String, Boolean>> = _typingStatus.asStateFlow()

    // Timeout jobs that clear incoming typing status per sender
    private val typingTimeouts = mutableMapOf<String, Job>()

    // Callbacks notified of typing status changes (public key, isTyping)
    private val typingCallbacks = mutableListOf<(String, Boolean) -> Unit>()

    /**
     * Called when user starts typing a message to a recipient
     */
    fun userStartedTyping(recipientPublicKey: String) {
        currentRecipient = recipientPublicKey
        sendTypingIndicator(recipientPublicKey, true)
    }

    /**
     * Called when user stops typing (sends message or clears input)
     */
    fun userStoppedTyping(recipientPublicKey: String) {
        currentRecipient = null
        sendTypingIndicator(recipientPublicKey, false)
    }

    /**
     * Called when text field content changes - determines if we should send typing indicator
     */
    fun onTextChanged(recipientPublicKey: String, text: String) {
        // Empty input sends a stop on every call, without throttling, and leaves lastSendTime as
        // it is.
        if (text.isEmpty()) {
            userStoppedTyping(recipientPublicKey)
            return
        }

        val now = System.currentTimeMillis()
        // Throttles start indicators to one per SEND_INTERVAL_MS. lastSendTime starts at 0, so the
        // first keystroke always sends. Keystrokes at 0, 1000 and 3000 ms send at 0 and 3000 only.
        if (now - lastSendTime >= SEND_INTERVAL_MS) {
            userStartedTyping(recipientPublicKey)
            lastSendTime = now
        }
    }

    /**
     * Check if a sender is currently typing to us
     */
    fun isTyping(publicKey: String): Boolean {
        return _typingStatus.value[publicKey] == true
    }

    /**
     * Check if an incoming message content is a typing indicator (not a real message)
     */
    fun isTypingMessage(content: String): Boolean {
        // Callers should check this before treating content as a chat message, because indicators
        // travel on the regular message channel.
        return content.startsWith(TYPING_PREFIX) || content.startsWith(TYPING_PREFIX_IOS)
    }

    /**
     * Handle an incoming message that might be a typing indicator
     */
    fun handleIncomingTypingIndicator(content: String, senderPublicKey: String) {
        // Content with neither prefix is ignored without changing any state.
        val jsonStr = when {
            content.startsWith(TYPING_PREFIX) -> content.removePrefix(TYPING_PREFIX)
            content.startsWith(TYPING_PREFIX_IOS) -> content.removePrefix(TYPING_PREFIX_IOS)
            else -> return
        }

        try {
            val json = JSONObject(jsonStr)
            // A missing or non-boolean "isTyping" throws here. The catch below logs it, and the
            // sender's status stays unchanged.
            val isTyping = json.getBoolean("isTyping")
            updateTypingStatus(senderPublicKey, isTyping)
            // Only the first 8 characters of the key are logged.
            Log.d(TAG, "Received typing indicator from ${senderPublicKey.take(8)}...: $isTyping")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse typing indicator: ${e.message}")
        }
    }

    /**
     * Add a general typing callback (receives all typing status changes)
     */
    fun addTypingCallback(callback: (String, Boolean) -> Unit) {
        typingCallbacks.add(callback)
    }

    /**
     * Remove a typing callback
     */
    fun removeTypingCallback(callback: (String, Boolean) -> Unit) {
        typingCallbacks.remove(callback)
    }

    /**
     * Send typing indicator to recipient
     */
    private fun sendTypingIndicator(recipientPublicKey: String, isTyping: Boolean) {
        // The network send runs on the IO dispatcher, so callers on the UI thread do not block. A
        // failed send is only logged. With typing indicators off in the settings nothing is sent.
        scope.launch {
            if (context.dataStore.data.first()[SettingsViewModel.KEY_TYPING_INDICATORS] == false) return@launch
            val json = JSONObject().apply {
                put("isTyping", isTyping)
            }
            // Outgoing indicators always use TYPING_PREFIX. The alternate prefix is only
            // recognised on receipt.
            val messageContent = "$TYPING_PREFIX$json"

            try {
                // Sent through the regular message channel
                vpsClient.sendMessage(recipientPublicKey, messageContent)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send typing indicator: ${e.message}")
            }
        }
    }

    /**
     * Update the typing status for a sender and set a timeout
     */
    private fun updateTypingStatus(publicKey: String, isTyping: Boolean) {
        // Cancel any existing timeout
        typingTimeouts[publicKey]?.cancel()

        if (isTyping) {
            // A new map is assigned so the StateFlow sees a change. Re-adding a key that is
            // already true gives an equal map, so collectors get no new emission.
            _typingStatus.value = _typingStatus.value + (publicKey to true)

            // Set timeout to clear typing indicator if no more updates
            typingTimeouts[publicKey] = scope.launch {
                delay(TYPING_TIMEOUT_MS)
                clearTypingStatus(publicKey)
            }
        } else {
            clearTypingStatus(publicKey)
        }

        // Notify callbacks
        typingCallbacks.forEach { callback ->
            callback(publicKey, isTyping)
        }
    }

    /**
     * Clear typing status for a sender
     */
    private fun clearTypingStatus(publicKey: String) {
        // Removing an absent key leaves the map unchanged, so clearing a sender that is not typing
        // emits nothing.
        _typingStatus.value = _typingStatus.value - publicKey
        typingTimeouts[publicKey]?.cancel()
        typingTimeouts.remove(publicKey)

        // Notify callbacks that typing stopped
        typingCallbacks.forEach { callback ->
            callback(publicKey, false)
        }
    }

    /**
     * Cleanup all timeouts and state
     */
    fun cleanup() {
        // A cancelled scope cannot start new coroutines, so later sends and timeouts on this
        // instance do not run.
        scope.cancel()
        typingTimeouts.values.forEach { it.cancel() }
        typingTimeouts.clear()
        typingCallbacks.clear()
    }
}
