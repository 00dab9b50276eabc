/*
 * Exposes this identity's public key, the saved contacts and the connected mesh peers as state
 * flows, and adds a contact from a pasted key. The contact and peer lists start empty, follow
 * their repository and mesh flows while the UI subscribes, and stop five seconds after the last
 * subscriber leaves. addContact trims the key, refuses the own key and any key that CryptoManager
 * cannot import, and only then stores the contact.
 */
package com.jalvodor.messenger.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.jalvodor.messenger.data.model.Contact
import com.jalvodor.messenger.data.repository.MessageRepository
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.mesh.MeshNetworkManager
import com.jalvodor.messenger.network.mesh.MeshPeer

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class NewMessageViewModel @Inject constructor(
    private val messageRepository: MessageRepository,
    private val meshManager: MeshNetworkManager,
    private val cryptoManager: CryptoManager
) : ViewModel() {
    
    /**
     * Read once at construction and never updated by this class.
     */
    private val _myPublicKey = MutableStateFlow(cryptoManager.getPublicKeyString())
    val myPublicKey: StateFlow<String> = _myPublicKey.asStateFlow()
    
    val contacts: StateFlow<List<Contact>> = messageRepository.getAllContacts()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    
    // Connected peers only, not just discovered ones
    val nearbyPeers: StateFlow<List<MeshPeer>> = meshManager.getConnectedPeers()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Save [publicKey] as a contact under [alias]. False, and nothing saved, when the key is not a
     * valid public key or is this identity's own.
     */
    suspend fun addContact(publicKey: String, alias: String): Boolean {
        val key = publicKey.trim()
        // Compared after trimming, so a pasted copy of the own key with surrounding whitespace is
        // still refused.
        if (key == _myPublicKey.value) return false
        try {
            // Used only as a validity check: the result is discarded, and any exception means the
            // key is rejected.
            cryptoManager.importPublicKey(key)
        } catch (e: Exception) {
            Log.w("NewMessageViewModel", "Not a public key: ${e.message}")
            return false
        }
        // An alias that is blank after trimming falls back to the key's first 8 characters, e.g.
        // alias "  " with key "ABCDEFGHIJ" is saved as "ABCDEFGH".
        messageRepository.addContact(key, alias.trim().ifEmpty { key.take(8) })
        return true
    }
}
