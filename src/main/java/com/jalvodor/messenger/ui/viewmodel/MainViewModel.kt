/*
 * Holds the app-wide state the activity needs at start and while it runs. On creation it starts a
 * minimum splash delay and follows the preferences store through SettingsCollector, handing it
 * that delay's job. createIdentity writes a new identity, and initializeServices then starts
 * calls, relay polling, multi-device sync, the message sync service and the mesh, once. Badge
 * counts, call state and the backup prompt are mapped from repository, mesh, call manager and
 * store flows. restoreKeys sits in the companion so keys can be loaded from preferences without an
 * instance.
 */
package com.jalvodor.messenger.ui.viewmodel

import android.content.Context
import android.content.Intent
import android.util.Base64
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalvodor.messenger.data.repository.MessageRepository
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.mesh.MeshNetworkManager
import com.jalvodor.messenger.network.vps.VPSClient
import com.jalvodor.messenger.service.CallState
import com.jalvodor.messenger.service.CurrentCall
import com.jalvodor.messenger.service.EnhancedCallManager
import com.jalvodor.messenger.service.FCMService
import com.jalvodor.messenger.service.GroupCallSession
import com.jalvodor.messenger.service.MessageSyncService
import com.jalvodor.messenger.service.MultiDeviceSyncManager
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters

/**
 * The activity's view model: whether an identity exists (onboarding), the splash while the stored
 * identity loads, the badges of the bottom bar, the incoming call to route to, and the prompt to
 * back up the identity keys. Once an identity is loaded or created it starts the services that
 * carry messages and calls.
 */
@HiltViewModel
class MainViewModel @Inject constructor(
    @ApplicationContext val context: Context,
    private val cryptoManager: CryptoManager,
    private val vpsClient: VPSClient,
    private val meshManager: MeshNetworkManager,
    private val crossPlatformMesh: CrossPlatformMesh,
    val messageRepository: MessageRepository,
    private val callManager: EnhancedCallManager,
    private val multiDeviceSyncManager: MultiDeviceSyncManager
) : ViewModel() {

    companion object {
        private const val TAG = "MainViewModel"

        // Identity (shared with SettingsViewModel, which reads them under the same names)
        val KEY_ONBOARDED = booleanPreferencesKey("onboarded")
        val KEY_PUBLIC_KEY = stringPreferencesKey("public_key")
        val KEY_DISPLAY_NAME = stringPreferencesKey("display_name")

        // Identity private keys, Base64 (read back by restoreKeys and by the key backup)
        private val KEY_PRIVATE_KEY = SettingsViewModel.KEY_PRIVATE_KEY
        private val KEY_SIGNING_PRIVATE_KEY = SettingsViewModel.KEY_SIGNING_PRIVATE_KEY
        private val KEY_SIGNING_PUBLIC_KEY = SettingsViewModel.KEY_SIGNING_PUBLIC_KEY

        private val KEY_BACKUP_PROMPT_DISMISSED = booleanPreferencesKey("backup_prompt_dismissed")

        /**
         * Load the identity keys stored in [prefs] into [cryptoManager]. False when no private key
         * is stored or it does not belong to the stored public key. The application does this when
         * its process starts (a worker or a notification's Reply may run without the activity).
         */
        fun restoreKeys(prefs: Preferences, cryptoManager: CryptoManager): Boolean {
            // No stored private key means no identity to restore; the call returns false before
            // any decoding.
            val privateKey = prefs[KEY_PRIVATE_KEY] ?: return false
            return try {
                val publicKeyBytes = Base64.decode(prefs[KEY_PUBLIC_KEY] ?: "", Base64.NO_WRAP)
                val privateKeyBytes = Base64.decode(privateKey, Base64.NO_WRAP)
                // The stored public key must be the one the private key derives.
                if (!X25519PrivateKeyParameters(privateKeyBytes, 0).generatePublicKey().encoded.contentEquals(publicKeyBytes)) {
                    // A mismatch returns here, before setKeyPair, so cryptoManager keeps whatever
                    // keys it had.
                    return false
                }
                cryptoManager.setKeyPair(privateKeyBytes, publicKeyBytes)
                val signingPrivate = prefs[KEY_SIGNING_PRIVATE_KEY]
                val signingPublic = prefs[KEY_SIGNING_PUBLIC_KEY]
                // Signing keys are loaded only when both halves are stored; with either one
                // missing the identity still restores and the result is true.
                if (signingPrivate != null && signingPublic != null) {
                    cryptoManager.setSigningKeyPair(Base64.decode(signingPrivate, Base64.NO_WRAP), Base64.decode(signingPublic, Base64.NO_WRAP))
                }
                true
            } catch (e: Exception) {
                // Any failure to decode or build the keys, such as malformed Base64, is logged and
                // reported as false.
                Log.e(TAG, "Stored keys unreadable: ${e.message}")
                false
            }
        }
    }

    internal val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    internal val _isOnboarded = MutableStateFlow(false)
    val isOnboarded: StateFlow<Boolean> = _isOnboarded.asStateFlow()

    internal val _publicKey = MutableStateFlow("")
    internal val _displayName = MutableStateFlow("")

    /** Messages received and not yet read, over all conversations. */
    val totalUnreadCount: StateFlow<Int> = messageRepository.conversations
        .map { conversations -> conversations.sumOf { it.unreadCount } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    /**
     * Size of the mesh manager's connected-peer collection; 0 until it first emits.
     */
    val connectedPeersCount: StateFlow<Int> = meshManager.connectedPeers
        .map { it.size }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    val incomingCallState: StateFlow<CallState> = callManager.callState
    val incomingCall: StateFlow<CurrentCall?> = callManager.currentCall
    /** The group call session, which rings here when someone else's invite arrives. */
    val groupCall: StateFlow<GroupCallSession?> = callManager.groupCallManager.groupCallState

    /** True for an onboarded identity until the user answers the backup prompt once. */
    val needsBackupPrompt: StateFlow<Boolean> = context.dataStore.data
        .map { it[KEY_ONBOARDED] == true && it[KEY_BACKUP_PROMPT_DISMISSED] != true }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Guard of initializeServices. It is set before that method's coroutines launch, so a second
     * call returns at once, and only stopServices clears it.
     */
    private var servicesStarted = false

    init {
        // The minimum-splash job is launched first and handed to SettingsCollector, which receives
        // every value of the preferences store in the second coroutine.
        val splashMinJob = viewModelScope.launch { splashMinDelay() }
        viewModelScope.launch {
            context.dataStore.data.collect(SettingsCollector(this@MainViewModel, splashMinJob))
        }
    }

    /**
     * Load the stored identity keys into [cryptoManager]. False when no private key is stored or
     * it does not belong to the stored public key.
     */
    suspend fun restoreKeys(): Boolean = restoreKeys(context.dataStore.data.first(), cryptoManager)

    /**
     * Create a new identity under [displayName]: fresh key pairs, stored with the onboarding
     * flag and the key's creation date, then the services start and the push token is registered for the new key.
     */
    suspend fun createIdentity(displayName: String) {
        // Keys are generated before the store edit so the edit can export them. The in-memory
        // state is set only after the suspending edit completes, and the services start last.
        cryptoManager.generateKeyPair()
        val publicKey = cryptoManager.exportPublicKey()
        context.dataStore.edit { prefs ->
            setIdentityPreferences(prefs, publicKey, displayName)
            prefs[KEY_PRIVATE_KEY] = cryptoManager.exportPrivateKey()
            prefs[KEY_SIGNING_PRIVATE_KEY] = Base64.encodeToString(cryptoManager.exportSigningPrivateKey(), Base64.NO_WRAP)
            prefs[KEY_SIGNING_PUBLIC_KEY] = Base64.encodeToString(cryptoManager.getSigningPublicKey(), Base64.NO_WRAP)
            // Creation time in epoch milliseconds, stored under the settings' key.
            prefs[SettingsViewModel.KEY_KEY_CREATION_DATE] = System.currentTimeMillis()
        }
        _publicKey.value = publicKey
        _displayName.value = displayName
        _isOnboarded.value = true
        initializeServices()
        // Runs in its own coroutine, so createIdentity returns without waiting for the token.
        viewModelScope.launch { registerPushToken(publicKey, FCMService.getFcmToken()) }
    }

    /**
     * Start the services of a loaded identity: the mesh under the display name, relay polling for
     * messages and call signals, multi-device sync and the message sync service. Runs once.
     */
    fun initializeServices() {
        if (servicesStarted) return
        servicesStarted = true
        viewModelScope.launch {
            // Waits for the first value of the flow over _publicKey. The call manager is then
            // initialized before polling, sync and the service start, one after another.
            val publicKey = NonEmptyStringFlow1(_publicKey).first()
            callManager.initialize(publicKey, _displayName.value)
            vpsClient.startMessagePolling()
            multiDeviceSyncManager.startAutoSync()
            try {
                // A failure to start the foreground service is only logged; the calls, polling and
                // sync started above keep running.
                ContextCompat.startForegroundService(context, Intent(context, MessageSyncService::class.java))
            } catch (e: Exception) {
                Log.w(TAG, "Message sync service not started: ${e.message}")
            }
        }
        // The mesh starts in a separate coroutine that waits on the display name, so its waiting
        // or failure does not hold back the other services.
        viewModelScope.launch {
            val displayName = NonEmptyStringFlow2(_displayName).first()
            try {
                meshManager.start(displayName)
            } catch (e: Exception) {
                Log.e(TAG, "Mesh not started: ${e.message}")
            }
        }
    }

    /**
     * The identity is gone (Reset app cleared the store): the relay polls for its key stop, and
     * the services start again for the next identity.
     */
    internal fun stopServices() {
        // Only relay polling is stopped here; clearing the flag lets the next initializeServices
        // call run fully again.
        vpsClient.stopPolling()
        servicesStarted = false
    }

    /** Close the backup prompt for good. */
    fun dismissBackupPrompt() {
        viewModelScope.launch {
            // Once this write lands, needsBackupPrompt maps the store's new value to false.
            context.dataStore.edit { it[KEY_BACKUP_PROMPT_DISMISSED] = true }
        }
    }
}
