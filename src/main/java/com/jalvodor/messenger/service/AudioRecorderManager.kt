/*
 * Records voice notes from the microphone into an AAC/MPEG-4 file in the cache directory and
 * publishes recording state, elapsed time, waveform levels, the cancel flag and the chosen voice
 * effect as state flows for the UI. startRecording prepares the MediaRecorder, sets the state to
 * RECORDING and launches two polling coroutines on the IO scope; both loops stop once the state is
 * no longer RECORDING. stopRecording or cancelRecording must follow a start. stopRecording reads
 * the file, applies the selected effect and returns the bytes with the duration in seconds.
 * destroy cancels the scope, after which no update loop can be launched again.
 */
package com.jalvodor.messenger.service

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.util.Log
import androidx.core.content.ContextCompat
import com.jalvodor.messenger.service.audio.VoiceEffectProcessor
import com.jalvodor.messenger.ui.viewmodel.SettingsViewModel
import com.jalvodor.messenger.ui.viewmodel.dataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Manages audio recording for voice messages
 * Uses MediaRecorder with AAC codec for efficient audio compression
 */
@Singleton
class AudioRecorderManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        private const val TAG = "AudioRecorderManager"
        /**
         * 5 × 60 × 1000 = 300000 ms; the duration loop stops the recorder once the elapsed time
         * reaches this value.
         */
        private const val MAX_RECORDING_DURATION_MS = 5 * 60 * 1000L // 5 minutes
        /**
         * With 50 kept samples polled every 100 ms, the waveform covers about the last 5 seconds.
         */
        private const val WAVEFORM_UPDATE_INTERVAL_MS = 100L
        private const val SAMPLE_RATE = 44100
    }
    
    /**
     * startRecording sets RECORDING, and stopRecording sets STOPPED before its finally block
     * resets the state to IDLE, so observers see STOPPED only briefly.
     */
    enum class RecordingState {
        IDLE,
        RECORDING,
        PAUSED,
        STOPPED
    }
    
    // Recording state
    private val _recordingState = MutableStateFlow(RecordingState.IDLE)
    val recordingState: StateFlow<RecordingState> = _recordingState.asStateFlow()
    
    /**
     * Holds wall-clock milliseconds since recordingStartTime, written by the duration loop about
     * every 100 ms; stopRecording reports the last value written.
     */
    private val _recordingDuration = MutableStateFlow(0L) // in milliseconds
    val recordingDuration: StateFlow<Long> = _recordingDuration.asStateFlow()
    
    /**
     * A snapshot of at most 50 values in 0..1, oldest first.
     */
    private val _waveformAmplitudes = MutableStateFlow<List<Float>>(emptyList())
    val waveformAmplitudes: StateFlow<List<Float>> = _waveformAmplitudes.asStateFlow()
    
    // Cancel recording state
    private val _isCancelled = MutableStateFlow(false)
    val isCancelled: StateFlow<Boolean> = _isCancelled.asStateFlow()
    
    // Voice effect state
    private val _selectedEffect = MutableStateFlow(VoiceEffectProcessor.VoiceEffect.NORMAL)
    val selectedEffect: StateFlow<VoiceEffectProcessor.VoiceEffect> = _selectedEffect.asStateFlow()
    
    // Voice effect processor
    private val effectProcessor = VoiceEffectProcessor(context)
    
    // Audio recording
    private var mediaRecorder: MediaRecorder? = null
    private var audioFile: File? = null
    
    // Recording coroutine
    private var recordingJob: Job? = null
    /**
     * Because of SupervisorJob, a failure in one update loop does not cancel the other.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    // Amplitude history for waveform (last 50 samples)
    private val amplitudes = mutableListOf<Float>()
    private var waveformJob: Job? = null
    
    /**
     * Taken after the recorder starts; elapsed time is the current time minus this value.
     */
    private var recordingStartTime: Long = 0L
    
    /**
     * Set the voice effect to apply to the recording
     */
    fun setVoiceEffect(effect: VoiceEffectProcessor.VoiceEffect) {
        _selectedEffect.value = effect
        Log.d(TAG, "Voice effect set to: ${effect.displayName}")
    }
    
    /**
     * Get available voice effects
     */
    fun getAvailableEffects(): List<VoiceEffectProcessor.VoiceEffect> {
        return VoiceEffectProcessor.VoiceEffect.entries
    }
    
    /**
     * Check if microphone permission is granted
     */
    fun hasRecordPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context, 
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
    }
    
    /**
     * Start recording voice message
     * @return true if recording started successfully
     */
    fun startRecording(): Boolean {
        if (!hasRecordPermission()) {
            Log.e(TAG, "No RECORD_AUDIO permission")
            return false
        }
        
        // Only an active recording is rejected, so a new start is allowed from IDLE or STOPPED,
        // and each start replaces audioFile.
        if (_recordingState.value == RecordingState.RECORDING) {
            Log.w(TAG, "Already recording")
            return false
        }
        
        return try {
            // Create audio file in cache directory
            val audioDir = File(context.cacheDir, "voice_messages")
            audioDir.mkdirs()
            // A random UUID gives each note its own file name.
            audioFile = File(audioDir, "voice_${UUID.randomUUID()}.m4a")
            
            // Initialize MediaRecorder
            mediaRecorder = (if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }).apply {
                // MediaRecorder needs this order: source, then format, then encoder settings and
                // output, then prepare, then start; a wrong order throws IllegalStateException,
                // which the catch below handles.
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                // 128 kbps AAC at SAMPLE_RATE (44100 Hz).
                setAudioEncodingBitRate(128000)
                setAudioSamplingRate(SAMPLE_RATE)
                setOutputFile(audioFile?.absolutePath)
                
                prepare()
                start()
            }
            
            // The state is set only after start() succeeds, so a failed start leaves the previous
            // state in place.
            _recordingState.value = RecordingState.RECORDING
            _isCancelled.value = false
            // Each note starts with the settings' default voice effect (stored by its display
            // name; "None" or nothing is NORMAL); the chat's picker changes it for this note.
            val defaultEffect = runBlocking { context.dataStore.data.first()[SettingsViewModel.KEY_DEFAULT_VOICE_EFFECT] }
            _selectedEffect.value = VoiceEffectProcessor.VoiceEffect.entries.firstOrNull { it.displayName == defaultEffect }
                ?: VoiceEffectProcessor.VoiceEffect.NORMAL
            recordingStartTime = System.currentTimeMillis()
            amplitudes.clear()
            _waveformAmplitudes.value = emptyList()
            _recordingDuration.value = 0L
            
            // Start duration and waveform updates
            startRecordingUpdates()
            
            Log.d(TAG, "Started recording to ${audioFile?.absolutePath}")
            true
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start recording: ${e.message}", e)
            // Releases any half-built recorder and deletes the file that was created.
            cleanup()
            false
        }
    }
    
    /**
     * Stop recording and return the audio data
     * @return Pair of audio byte array and duration in seconds, or null if failed
     */
    fun stopRecording(): Pair<ByteArray, Float>? {
        if (_recordingState.value != RecordingState.RECORDING) {
            Log.w(TAG, "Not recording")
            return null
        }
        
        return try {
            // Stop recording
            recordingJob?.cancel()
            waveformJob?.cancel()
            
            // Skipped when the max-duration loop has already released the recorder and set it to
            // null. MediaRecorder.stop throws when no valid audio was captured; the catch then
            // deletes the file and returns null.
            mediaRecorder?.apply {
                stop()
                release()
            }
            mediaRecorder = null
            
            _recordingState.value = RecordingState.STOPPED
            
            // If cancelled, cleanup and return null
            if (_isCancelled.value) {
                Log.d(TAG, "Recording was cancelled")
                cleanup()
                return null
            }
            
            val file = audioFile ?: return null
            
            if (!file.exists()) {
                Log.e(TAG, "Audio file not found")
                return null
            }
            
            // Read the audio file
            var audioData = file.readBytes()
            // Converts milliseconds to seconds; for example, 12345 ms becomes 12.345 f.
            val duration = _recordingDuration.value / 1000f // Convert to seconds
            
            // Apply voice effect if selected
            val effect = _selectedEffect.value
            // With NORMAL, the bytes read from the file are returned unchanged.
            if (effect != VoiceEffectProcessor.VoiceEffect.NORMAL) {
                Log.d(TAG, "Applying voice effect: ${effect.displayName}")
                audioData = effectProcessor.applyEffect(audioData, effect)
                Log.d(TAG, "Effect applied: ${audioData.size} bytes")
            }
            
            Log.d(TAG, "Recording complete: ${audioData.size} bytes, ${duration}s, effect: ${effect.displayName}")
            
            // Return the audio data
            Pair(audioData, duration)
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop recording: ${e.message}", e)
            cleanup()
            null
        } finally {
            // Runs on every path past the guard, including the early returns, so the manager
            // always ends up IDLE.
            _recordingState.value = RecordingState.IDLE
        }
    }
    
    /**
     * Cancel recording without saving
     */
    fun cancelRecording() {
        Log.d(TAG, "Cancelling recording")
        // The flag is set before stopping, so stopRecording sees a cancelled recording.
        _isCancelled.value = true
        
        // stop() can throw when called right after start; the error is caught so that cleanup and
        // the reset to IDLE still run.
        try {
            recordingJob?.cancel()
            waveformJob?.cancel()
            
            mediaRecorder?.apply {
                stop()
                release()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping recorder: ${e.message}")
        }
        
        cleanup()
        _recordingState.value = RecordingState.IDLE
    }
    
    /**
     * Reset recording state
     */
    fun reset() {
        // Unlike cleanup, this also clears the published flows; the effect reverts to NORMAL until
        // the next start loads the default.
        cleanup()
        _recordingState.value = RecordingState.IDLE
        _recordingDuration.value = 0L
        _waveformAmplitudes.value = emptyList()
        _isCancelled.value = false
        _selectedEffect.value = VoiceEffectProcessor.VoiceEffect.NORMAL
    }
    
    /**
     * Start updating recording duration and waveform
     */
    private fun startRecordingUpdates() {
        // Duration updates
        recordingJob = scope.launch {
            // The loop ends when the job is cancelled or the state leaves RECORDING.
            while (isActive && _recordingState.value == RecordingState.RECORDING) {
                val elapsed = System.currentTimeMillis() - recordingStartTime
                _recordingDuration.value = elapsed
                
                // Check max duration
                if (elapsed >= MAX_RECORDING_DURATION_MS) {
                    Log.d(TAG, "Max recording duration reached")
                    // The recorder is stopped on the main dispatcher. break then ends only this
                    // loop, and the duration value stays at about 300000 ms.
                    withContext(Dispatchers.Main) {
                        // Only the recorder is stopped here. The state stays RECORDING, so the
                        // user's later stopRecording still reads and returns the file.
                        try {
                            mediaRecorder?.stop()
                        } catch (e: Exception) {
                            Log.e(TAG, "Error stopping recorder at max duration: ${e.message}")
                        }
                        mediaRecorder?.release()
                        mediaRecorder = null
                        waveformJob?.cancel()
                    }
                    break
                }
                
                delay(100) // Update every 100ms
            }
        }
        
        // Waveform amplitude updates
        waveformJob = scope.launch {
            while (isActive && _recordingState.value == RecordingState.RECORDING) {
                try {
                    // A released or null recorder reads as 0, which draws a flat bar.
                    val amplitude = mediaRecorder?.maxAmplitude ?: 0
                    // Normalize amplitude (0-32767) to 0-1 range
                    val normalizedAmplitude = (amplitude / 32767f).coerceIn(0f, 1f)
                    
                    amplitudes.add(normalizedAmplitude)
                    
                    // Keep only last 50 samples
                    if (amplitudes.size > 50) {
                        amplitudes.removeAt(0)
                    }
                    
                    // toList publishes a copy, so collectors never see later changes to the
                    // working list.
                    _waveformAmplitudes.value = amplitudes.toList()
                } catch (e: Exception) {
                    // Ignore amplitude read errors
                }
                
                delay(WAVEFORM_UPDATE_INTERVAL_MS)
            }
        }
    }
    
    /**
     * Clean up resources
     */
    private fun cleanup() {
        // Releases the recorder and deletes the file but leaves the state flows unchanged; callers
        // set the state themselves.
        mediaRecorder?.release()
        mediaRecorder = null
        
        audioFile?.delete()
        audioFile = null
        
        recordingJob?.cancel()
        waveformJob?.cancel()
        
        amplitudes.clear()
    }
    
    /**
     * Destroy and clean up (call when done with manager)
     */
    fun destroy() {
        cleanup()
        // After this, coroutines launched in the scope start already cancelled, so a later
        // startRecording records without duration or waveform updates.
        scope.cancel()
    }
}
