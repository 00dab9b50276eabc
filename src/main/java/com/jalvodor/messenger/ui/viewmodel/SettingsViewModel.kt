/*
 * Holds the settings screen's state as one MutableStateFlow per preference, with the defaults
 * below shown until the store has been read. Construction starts a collector of the DataStore,
 * handled by LoadSettingsCollector, and two statistics collectors over the conversations and all
 * messages. Every setter goes through store, which waits on loaded before editing, so writes queue
 * until the first stored values are in the state. The new value reaches the screen only through
 * the store's next emission. disconnect stops the mesh and then empties the whole store.
 */
package com.jalvodor.messenger.ui.viewmodel

import android.content.Context
import android.net.Uri

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.repository.MessageRepository
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.mesh.MeshNetworkManager
import com.jalvodor.messenger.service.ScreenshotProtectionManager

import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Settings screen state. Every value lives in the app's DataStore (see SettingsDataStore); the
 * setters only write the store, and LoadSettingsCollector copies each emission back into the state
 * below, so the screen always shows what is stored.
 */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    @ApplicationContext internal val context: Context,
    internal val cryptoManager: CryptoManager,
    private val messageRepository: MessageRepository,
    private val meshManager: MeshNetworkManager,
    internal val screenshotProtectionManager: ScreenshotProtectionManager,
    private val database: AppDatabase
) : ViewModel() {

    /**
     * Each key string is the name the value is filed under in the store, so changing a string
     * leaves the old stored value unread.
     */
    companion object {
        // Identity (shared with MainViewModel, which writes them at onboarding)
        val KEY_DISPLAY_NAME = stringPreferencesKey("display_name")
        val KEY_PUBLIC_KEY = stringPreferencesKey("public_key")
        val KEY_PROFILE_IMAGE = stringPreferencesKey("profile_image")
        val KEY_KEY_CREATION_DATE = longPreferencesKey("key_creation_date")

        // Identity private keys, Base64 (read by the key backup)
        val KEY_PRIVATE_KEY = stringPreferencesKey("private_key")
        val KEY_SIGNING_PRIVATE_KEY = stringPreferencesKey("signing_private_key")
        val KEY_SIGNING_PUBLIC_KEY = stringPreferencesKey("signing_public_key")

        // Security and privacy
        val KEY_BIOMETRIC_ENABLED = booleanPreferencesKey("biometric_enabled")
        val KEY_SCREENSHOT_PROTECTION = booleanPreferencesKey("screenshot_protection")
        val KEY_READ_RECEIPTS = booleanPreferencesKey("read_receipts")
        val KEY_LAST_SEEN = booleanPreferencesKey("last_seen")
        val KEY_PROFILE_PHOTO_VISIBLE = booleanPreferencesKey("profile_photo_visible")

        // Notifications
        val KEY_NOTIFICATIONS_ENABLED = booleanPreferencesKey("notifications_enabled")
        val KEY_NOTIFICATION_SOUND = booleanPreferencesKey("notification_sound")
        val KEY_NOTIFICATION_VIBRATE = booleanPreferencesKey("notification_vibrate")
        val KEY_NOTIFICATION_PREVIEW = booleanPreferencesKey("notification_preview")
        val KEY_IN_APP_SOUNDS = booleanPreferencesKey("in_app_sounds")

        // Appearance
        val KEY_THEME = stringPreferencesKey("theme")
        val KEY_FONT_SIZE = floatPreferencesKey("font_size")
        val KEY_BUBBLE_STYLE = stringPreferencesKey("bubble_style")
        val KEY_TYPING_INDICATORS = booleanPreferencesKey("typing_indicators")

        // Calls
        val KEY_DEFAULT_VOICE_EFFECT = stringPreferencesKey("default_voice_effect")
        val KEY_CALL_QUALITY = stringPreferencesKey("call_quality")
        val KEY_CONTACTS_ONLY_CALLS = booleanPreferencesKey("contacts_only_calls")
        val KEY_CALL_PRIVACY_MODE = stringPreferencesKey("call_privacy_mode")

        val KEY_SHOW_PROFILE_LINKS = booleanPreferencesKey("show_profile_links")

        // Steganography
        val KEY_STEGANOGRAPHY_ENABLED = booleanPreferencesKey("steganography_enabled")
        val KEY_STEGANOGRAPHY_AUTO_MODE = booleanPreferencesKey("steganography_auto_mode")
        val KEY_STEGANOGRAPHY_CARRIER_SOURCE = stringPreferencesKey("steganography_carrier_source")

        // Covert DM
        val KEY_COVERT_CHANNEL_ENABLED = booleanPreferencesKey("covert_channel_enabled")
        val KEY_COVERT_PREFERRED_CHANNEL = stringPreferencesKey("covert_preferred_channel")

        val KEY_MAP_OPEN_PREFERENCE = stringPreferencesKey("map_open_preference")

        /** Call privacy modes: "direct" connects peer to peer, "relay" routes media through the relay. */
        val CALL_PRIVACY_MODES = listOf("direct", "relay")

        /** Call qualities offered by the picker; "Auto" is the default. */
        val CALL_QUALITIES = listOf("Auto", "High", "Medium", "Low")
    }

    /**
     * Internal rather than private so the collectors, which receive this view model, can write it;
     * the screen reads only the StateFlow.
     */
    internal val _displayName = MutableStateFlow("")
    val displayName: StateFlow<String> = _displayName.asStateFlow()

    internal val _publicKey = MutableStateFlow("")
    val publicKey: StateFlow<String> = _publicKey.asStateFlow()

    internal val _profileImageUri = MutableStateFlow<Uri?>(null)

    /**
     * Zero until the stored value has been copied in.
     */
    internal val _keyCreationDate = MutableStateFlow(0L)
    val keyCreationDate: StateFlow<Long> = _keyCreationDate.asStateFlow()

    internal val _biometricEnabled = MutableStateFlow(false)
    val biometricEnabled: StateFlow<Boolean> = _biometricEnabled.asStateFlow()

    /**
     * Starts true, so protection shows as on until the store has been read.
     */
    internal val _screenshotProtection = MutableStateFlow(true)
    val screenshotProtection: StateFlow<Boolean> = _screenshotProtection.asStateFlow()

    internal val _readReceipts = MutableStateFlow(true)
    val readReceipts: StateFlow<Boolean> = _readReceipts.asStateFlow()

    internal val _lastSeen = MutableStateFlow(true)
    val lastSeen: StateFlow<Boolean> = _lastSeen.asStateFlow()

    internal val _profilePhotoVisible = MutableStateFlow(true)

    internal val _notificationsEnabled = MutableStateFlow(true)
    val notificationsEnabled: StateFlow<Boolean> = _notificationsEnabled.asStateFlow()

    internal val _notificationSound = MutableStateFlow(true)
    val notificationSound: StateFlow<Boolean> = _notificationSound.asStateFlow()

    internal val _notificationVibrate = MutableStateFlow(true)
    val notificationVibrate: StateFlow<Boolean> = _notificationVibrate.asStateFlow()

    internal val _notificationPreview = MutableStateFlow(true)
    val notificationPreview: StateFlow<Boolean> = _notificationPreview.asStateFlow()

    internal val _inAppSounds = MutableStateFlow(true)
    val inAppSounds: StateFlow<Boolean> = _inAppSounds.asStateFlow()

    internal val _theme = MutableStateFlow("system")

    internal val _fontSize = MutableStateFlow(1.0f)

    internal val _bubbleStyle = MutableStateFlow("Modern")

    internal val _typingIndicators = MutableStateFlow(true)
    val typingIndicators: StateFlow<Boolean> = _typingIndicators.asStateFlow()

    internal val _defaultVoiceEffect = MutableStateFlow("None")
    val defaultVoiceEffect: StateFlow<String> = _defaultVoiceEffect.asStateFlow()

    /**
     * Starts at "Auto", the default among CALL_QUALITIES.
     */
    internal val _callQuality = MutableStateFlow("Auto")
    val callQuality: StateFlow<String> = _callQuality.asStateFlow()

    internal val _contactsOnlyCalls = MutableStateFlow(false)
    val contactsOnlyCalls: StateFlow<Boolean> = _contactsOnlyCalls.asStateFlow()

    /**
     * Starts at "direct", the value setCallPrivacyMode also falls back to.
     */
    internal val _callPrivacyMode = MutableStateFlow("direct")
    val callPrivacyMode: StateFlow<String> = _callPrivacyMode.asStateFlow()

    internal val _showProfileLinks = MutableStateFlow(false)
    val showProfileLinks: StateFlow<Boolean> = _showProfileLinks.asStateFlow()

    internal val _steganographyEnabled = MutableStateFlow(false)
    val steganographyEnabled: StateFlow<Boolean> = _steganographyEnabled.asStateFlow()

    internal val _steganographyAutoMode = MutableStateFlow(false)
    val steganographyAutoMode: StateFlow<Boolean> = _steganographyAutoMode.asStateFlow()

    internal val _steganographyCarrierSource = MutableStateFlow("generated")
    val steganographyCarrierSource: StateFlow<String> = _steganographyCarrierSource.asStateFlow()

    internal val _covertChannelEnabled = MutableStateFlow(false)

    internal val _covertPreferredChannel = MutableStateFlow("auto")

    internal val _mapOpenPreference = MutableStateFlow("oshi")

    // Statistics
    internal val _chatCount = MutableStateFlow(0)
    val chatCount: StateFlow<Int> = _chatCount.asStateFlow()

    internal val _messageCount = MutableStateFlow(0)
    val messageCount: StateFlow<Int> = _messageCount.asStateFlow()

    /**
     * Completed by LoadSettingsCollector once the first stored values are in the state; the
     * setters write only after it, so a write made right after creation can't overlap the first
     * read of the store and be lost to the state.
     */
    internal val loaded = CompletableDeferred<Unit>()

    /**
     * Both only launch coroutines, so construction never waits on the store or the database.
     */
    init {
        loadSettings()
        observeStatistics()
    }

    /**
     * The collect has no end of its own; it runs until viewModelScope is cancelled. Every
     * emission, including those caused by this class's own writes, goes through the collector,
     * which also completes loaded after the first one.
     */
    private fun loadSettings() {
        viewModelScope.launch {
            context.dataStore.data.collect(LoadSettingsCollector(this@SettingsViewModel))
        }
    }

    /**
     * Two coroutines, so a source that is slow to emit never holds up the other count.
     */
    private fun observeStatistics() {
        viewModelScope.launch {
            messageRepository.getConversations().collect(ObserveStatisticsConversationsCollector(this@SettingsViewModel))
        }
        viewModelScope.launch {
            database.messageDao().getAllMessages().collect(ObserveStatisticsMessagesCollector(this@SettingsViewModel))
        }
    }

    /**
     * Written through setBiometricEnabledPreference rather than a direct key assignment, as are
     * bubble style, call quality and call privacy mode.
     */
    fun setBiometricEnabled(enabled: Boolean) = store { setBiometricEnabledPreference(it, enabled) }

    /** The manager follows through LoadSettingsCollector once the value is stored. */
    fun setScreenshotProtection(enabled: Boolean) = store { it[KEY_SCREENSHOT_PROTECTION] = enabled }

    fun setReadReceipts(enabled: Boolean) = store { it[KEY_READ_RECEIPTS] = enabled }

    fun setLastSeen(enabled: Boolean) = store { it[KEY_LAST_SEEN] = enabled }

    fun setTypingIndicators(enabled: Boolean) = store { it[KEY_TYPING_INDICATORS] = enabled }

    fun setNotificationsEnabled(enabled: Boolean) = store { it[KEY_NOTIFICATIONS_ENABLED] = enabled }

    fun setNotificationSound(enabled: Boolean) = store { it[KEY_NOTIFICATION_SOUND] = enabled }

    fun setNotificationVibrate(enabled: Boolean) = store { it[KEY_NOTIFICATION_VIBRATE] = enabled }

    fun setNotificationPreview(enabled: Boolean) = store { it[KEY_NOTIFICATION_PREVIEW] = enabled }

    fun setInAppSounds(enabled: Boolean) = store { it[KEY_IN_APP_SOUNDS] = enabled }

    fun setBubbleStyle(style: String) = store { setBubbleStylePreference(it, style) }

    fun setDefaultVoiceEffect(effect: String) = store { it[KEY_DEFAULT_VOICE_EFFECT] = effect }

    fun setCallQuality(quality: String) = store { setCallQualityPreference(it, quality) }

    /** LoadSettingsCollector copies the stored value to the "callsFromContactsOnly" preference too. */
    fun setContactsOnlyCalls(enabled: Boolean) = store { it[KEY_CONTACTS_ONLY_CALLS] = enabled }

    /** An unknown mode is stored as "direct", the default. */
    fun setCallPrivacyMode(mode: String) {
        // Case-sensitive list membership: "relay" is kept, while "Relay" or an empty string
        // becomes "direct".
        val validMode = if (mode in CALL_PRIVACY_MODES) mode else "direct"
        // Checked before writing, so this setter only ever stores one of CALL_PRIVACY_MODES.
        store { setCallPrivacyModePreference(it, validMode) }
    }

    /** Once stored, the contacts get the profile links (on) or are told they are hidden (off). */
    fun setShowProfileLinks(enabled: Boolean) =
        store(then = { messageRepository.broadcastProfileToAllContacts() }) { it[KEY_SHOW_PROFILE_LINKS] = enabled }

    /** Send the profile to every contact, its links as "Show profile links" has them (after the links are edited). */
    fun shareProfile() {
        // Unlike the setters it doesn't wait on loaded, since it writes nothing to the store.
        viewModelScope.launch { messageRepository.broadcastProfileToAllContacts() }
    }

    fun setSteganographyEnabled(enabled: Boolean) = store { it[KEY_STEGANOGRAPHY_ENABLED] = enabled }

    fun setSteganographyAutoMode(enabled: Boolean) = store { it[KEY_STEGANOGRAPHY_AUTO_MODE] = enabled }

    fun setSteganographyCarrierSource(source: String) = store { it[KEY_STEGANOGRAPHY_CARRIER_SOURCE] = source }

    /**
     * Clears every stored setting and the identity with them (the onboarding flag lives in the
     * same store), and stops the mesh; onComplete runs once the store is empty. MainViewModel,
     * seeing the store without an identity, stops the relay polls for the old key.
     */
    fun disconnect(onComplete: () -> Unit) {
        viewModelScope.launch {
            // The mesh is stopped before the identity is cleared and before onComplete runs.
            meshManager.stop()
            // Same gate as store: the clear only runs once the first stored values are in the
            // state.
            loaded.await()
            // DataStore's edit suspends until the change is written, so onComplete sees an empty
            // store.
            context.dataStore.edit { clearPreferences(it) }
            // If stopping the mesh or the edit throws, onComplete is not reached.
            onComplete()
        }
    }

    /** Write to the store once the first load is in, then run [then]. */
    private fun store(then: suspend () -> Unit = {}, write: (MutablePreferences) -> Unit) {
        // Each call gets its own coroutine. DataStore applies edits one at a time, each to the
        // latest preferences, so two setters called together don't overwrite each other's keys.
        viewModelScope.launch {
            loaded.await()
            // The store then emits the new data, which LoadSettingsCollector copies into the state
            // flows.
            context.dataStore.edit { write(it) }
            // Runs only after the edit has been written. setShowProfileLinks relies on this: its
            // broadcast goes out after the new flag is stored.
            then()
        }
    }
}
