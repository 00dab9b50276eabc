package com.jalvodor.messenger.ui.viewmodel

import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.service.EnhancedCallManager
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

/**
 * ViewModel of the voice call screen: the call controls of [CallViewModel] for an audio-only call.
 */
@HiltViewModel
class VoiceCallViewModel @Inject constructor(
    callManager: EnhancedCallManager,
    database: AppDatabase
) : CallViewModel(callManager, database)
