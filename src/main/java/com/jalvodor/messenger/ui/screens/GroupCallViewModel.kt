/*
 * Backs the group-call screen. On creation it loads the device's public key and the group named by
 * the "groupId" navigation argument. It starts a call for that group when the manager has no
 * session yet. Call state, mute, speaker and duration are read straight from GroupCallManager, and
 * every user action is forwarded to it.
 */
package com.jalvodor.messenger.ui.screens

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalvodor.messenger.data.local.GroupDao
import com.jalvodor.messenger.data.model.Group
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.service.GroupCallManager
import com.jalvodor.messenger.service.GroupCallSession
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class GroupCallViewModel @Inject constructor(
    private val groupCallManager: GroupCallManager,
    private val groupDao: GroupDao,
    private val cryptoManager: CryptoManager,
    savedStateHandle: SavedStateHandle
) : ViewModel() {

    /**
     * A missing argument falls back to an empty id; the group lookup in init then decides whether
     * a call is started.
     */
    private val groupId: String = savedStateHandle.get<String>("groupId") ?: ""

    /** Group call state observed from GroupCallManager. */
    val groupCallState: StateFlow<GroupCallSession?> = groupCallManager.groupCallState

    /**
     * Exposed as the manager's own flows, so every screen sees the same mute, speaker and timer
     * state.
     */
    val isMuted: StateFlow<Boolean> = groupCallManager.isMuted
    val isSpeakerOn: StateFlow<Boolean> = groupCallManager.isSpeakerOn
    val callDuration: StateFlow<Long> = groupCallManager.callDuration

    private val _myPublicKey = MutableStateFlow("")
    val myPublicKey: StateFlow<String> = _myPublicKey.asStateFlow()

    private val _group = MutableStateFlow<Group?>(null)
    val group: StateFlow<Group?> = _group.asStateFlow()

    /**
     * The key and group are loaded first because the start check needs both. Nothing is initiated
     * when no group is found, the key is empty, or a session already exists, such as an incoming
     * invite.
     */
    init {
        viewModelScope.launch {
            _myPublicKey.value = cryptoManager.getPublicKeyString()
            _group.value = groupDao.getGroupById(groupId)

            // If no group call is active yet, initiate one.
            if (groupCallManager.groupCallState.value == null && _group.value != null) {
                val myKey = _myPublicKey.value
                if (myKey.isNotEmpty()) {
                    groupCallManager.initiateGroupCall(_group.value!!, myKey, false)
                }
            }
        }
    }

    /** Join the group call this device is invited to (a RINGING session someone else started). */
    fun joinCall() {
        // Does nothing when there is no session; otherwise every field the join needs is copied
        // from the current session.
        val invite = groupCallState.value ?: return
        groupCallManager.joinGroupCall(
            invite.sessionId, invite.groupId, invite.groupName, invite.initiatorKey,
            invite.myPublicKey, invite.participants, invite.isVideo
        )
    }

    fun toggleMute() = groupCallManager.toggleMute()
    fun toggleSpeaker() = groupCallManager.toggleSpeaker()

    fun leaveCall() {
        groupCallManager.leaveGroupCall()
    }

    fun endCallForAll() {
        groupCallManager.endGroupCallForAll()
    }
}
