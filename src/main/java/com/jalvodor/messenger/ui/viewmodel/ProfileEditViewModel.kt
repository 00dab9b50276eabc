/*
 * Holds the user's editable profile (display name, picture, four links, blocked contacts) as state
 * flows and writes each change back. Every update sets its flow first and then persists it. The
 * name goes to DataStore, the links go to SharedPreferences via apply, and the picture goes
 * through MessageRepository. Name and picture changes then call broadcastProfileToAllContacts;
 * link changes do not. The display name loads asynchronously in viewModelScope, and blocked
 * contacts are collected eagerly for the ViewModel's whole lifetime.
 */
package com.jalvodor.messenger.ui.viewmodel

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log

import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.jalvodor.messenger.data.model.Contact
import com.jalvodor.messenger.data.repository.MessageRepository
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.service.ProfileLinksManager

import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Profile fields are read at construction: the display name from the app's DataStore (the one name
 * onboarding writes and the app shows), the picture from the "profile" preferences and the links
 * from the profile links store ([ProfileLinksManager.OWN_LINKS_PREFS]); an absent key becomes an
 * empty string.
 */
@HiltViewModel
class ProfileEditViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val cryptoManager: CryptoManager,
    private val messageRepository: MessageRepository
) : ViewModel() {

    companion object {
        private const val TAG = "ProfileEditVM"
    }

    /**
     * Only read here, for the "profile_picture" key; picture writes go through the repository
     * instead.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("profile", Context.MODE_PRIVATE)
    /**
     * Both source and destination of the four links, each stored as a plain string under its
     * profile_link_ key.
     */
    private val linkPrefs: SharedPreferences = context.getSharedPreferences(ProfileLinksManager.OWN_LINKS_PREFS, Context.MODE_PRIVATE)
    
    // User profile
    private val _displayName = MutableStateFlow("")
    /**
     * Stays an empty string until the DataStore load finishes, so observers may briefly see no
     * name.
     */
    val displayName: StateFlow<String> = _displayName.asStateFlow()

    /** Loads the stored display name; a name change waits for it, so the load can't overwrite it. */
    private val displayNameLoaded = viewModelScope.launch {
        // Reads only the first preferences snapshot, so later DataStore changes do not reach this
        // flow.
        _displayName.value = context.dataStore.data.first()[SettingsViewModel.KEY_DISPLAY_NAME] ?: ""
    }
    
    /**
     * Must stay below prefs: property initializers run in declaration order, and
     * loadProfilePicture reads prefs during construction.
     */
    private val _profilePicture = MutableStateFlow<ByteArray?>(loadProfilePicture())
    val profilePicture: StateFlow<ByteArray?> = _profilePicture.asStateFlow()
    
    private val _myPublicKey = MutableStateFlow(cryptoManager.getPublicKeyString())
    val myPublicKey: StateFlow<String> = _myPublicKey.asStateFlow()
    
    // Profile links
    private val _telegramLink = MutableStateFlow(linkPrefs.getString("profile_link_telegram", "") ?: "")
    val telegramLink: StateFlow<String> = _telegramLink.asStateFlow()
    
    private val _twitterLink = MutableStateFlow(linkPrefs.getString("profile_link_twitter", "") ?: "")
    val twitterLink: StateFlow<String> = _twitterLink.asStateFlow()
    
    private val _instagramLink = MutableStateFlow(linkPrefs.getString("profile_link_instagram", "") ?: "")
    val instagramLink: StateFlow<String> = _instagramLink.asStateFlow()
    
    private val _websiteLink = MutableStateFlow(linkPrefs.getString("profile_link_website", "") ?: "")
    val websiteLink: StateFlow<String> = _websiteLink.asStateFlow()
    
    // Blocked contacts
    val blockedContacts: StateFlow<List<Contact>> = messageRepository.getBlockedContacts()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Returns before the repository call runs; the blocked list updates only through the
     * repository flow.
     */
    fun unblockContact(publicKey: String) {
        viewModelScope.launch { messageRepository.setContactBlocked(publicKey, false) }
    }

    /**
     * The flow is updated before the write, so observers see the new name even if the write has
     * not finished. Once stored, the profile goes to every contact.
     */
    fun updateDisplayName(name: String) {
        viewModelScope.launch {
            displayNameLoaded.join()
            _displayName.value = name
            // The broadcast starts only after edit has returned, so it runs once the name is
            // stored.
            context.dataStore.edit { it[SettingsViewModel.KEY_DISPLAY_NAME] = name }
            messageRepository.broadcastProfileToAllContacts()
        }
    }
    
    fun updateLinks(
        telegram: String,
        twitter: String,
        instagram: String,
        website: String
    ) {
        // The flows change at once, but apply writes to disk asynchronously, so the new links are
        // visible here before they are persisted.
        _telegramLink.value = telegram
        _twitterLink.value = twitter
        _instagramLink.value = instagram
        _websiteLink.value = website

        linkPrefs.edit()
            .putString("profile_link_telegram", telegram)
            .putString("profile_link_twitter", twitter)
            .putString("profile_link_instagram", instagram)
            .putString("profile_link_website", website)
            .apply()
    }
    
    fun updateProfilePicture(imageData: ByteArray) {
        viewModelScope.launch {
            // Set before the repository save; if setMyProfilePicture throws, the broadcast is
            // skipped.
            _profilePicture.value = imageData
            messageRepository.setMyProfilePicture(imageData)
            Log.d(TAG, "📸 Broadcasting profile picture to contacts...")
            messageRepository.broadcastProfileToAllContacts()
        }
    }

    fun removeProfilePicture() {
        viewModelScope.launch {
            // Same order as updateProfilePicture, with null passed to the repository instead of
            // image bytes.
            _profilePicture.value = null
            messageRepository.setMyProfilePicture(null)
            Log.d(TAG, "📸 Broadcasting profile picture removal to contacts...")
            messageRepository.broadcastProfileToAllContacts()
        }
    }

    private fun loadProfilePicture(): ByteArray? {
        // A missing key gives null, and so does a string that fails Base64 decoding, so a corrupt
        // value reads as no picture.
        val base64 = prefs.getString("profile_picture", null) ?: return null
        return try {
            Base64.decode(base64, Base64.NO_WRAP)
        } catch (e: Exception) {
            null
        }
    }
}
