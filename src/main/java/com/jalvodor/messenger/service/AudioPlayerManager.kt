/*
 * Plays voice messages from byte arrays by writing each clip to a file under the app cache
 * directory and feeding it to a single MediaPlayer. It publishes state, message id, progress,
 * position, duration and speaker routing as StateFlows for the UI. play either starts a clip fresh
 * or, for the message already loaded, toggles pause and resume; every fresh start first calls stop
 * to release the previous player. While playing, a coroutine on the main dispatcher polls the
 * player every 100 ms. destroy ends playback, deletes cached files and cancels the scope.
 */
package com.jalvodor.messenger.service

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Manages playback of voice messages.
 * 
 * Handles:
 * - Playing audio from byte arrays
 * - Pause/resume functionality
 * - Progress tracking for UI waveform display
 * - Speaker vs earpiece routing
 */
@Singleton
class AudioPlayerManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        private const val TAG = "AudioPlayerManager"
    }
    
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Only one player exists at a time; it is null when idle and is replaced on each fresh play
     * after stop has released the previous one.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var progressJob: Job? = null
    /**
     * The main dispatcher means the progress loop reads the player and writes the flows on the
     * main thread; SupervisorJob keeps one failed child from cancelling the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    
    // Cache for recently played audio files
    private val audioCache = mutableMapOf<String, File>()
    
    /**
     * State returns to IDLE whenever stop runs; STOPPED means the clip reached its end while the
     * player is still held.
     */
    private val _playbackState = MutableStateFlow(PlaybackState.IDLE)
    val playbackState: StateFlow<PlaybackState> = _playbackState.asStateFlow()
    
    private val _currentMessageId = MutableStateFlow<String?>(null)
    val currentMessageId: StateFlow<String?> = _currentMessageId.asStateFlow()
    
    private val _playbackProgress = MutableStateFlow(0f) // 0.0 to 1.0
    val playbackProgress: StateFlow<Float> = _playbackProgress.asStateFlow()
    
    private val _playbackDuration = MutableStateFlow(0) // milliseconds
    val playbackDuration: StateFlow<Int> = _playbackDuration.asStateFlow()
    
    private val _currentPosition = MutableStateFlow(0) // milliseconds
    val currentPosition: StateFlow<Int> = _currentPosition.asStateFlow()
    
    /**
     * Speaker defaults to on; the value is applied to AudioManager at each play start and
     * immediately on each toggle.
     */
    private val _isSpeakerOn = MutableStateFlow(true) // Default to speaker
    val isSpeakerOn: StateFlow<Boolean> = _isSpeakerOn.asStateFlow()
    
    enum class PlaybackState {
        IDLE,       // No audio loaded
        LOADING,    // Preparing audio
        PLAYING,    // Currently playing
        PAUSED,     // Paused but loaded
        STOPPED,    // Finished or stopped
        ERROR       // Playback error
    }
    
    /**
     * Start playing an audio message.
     * 
     * @param messageId Unique message ID
     * @param audioData Audio data as byte array
     */
    fun play(messageId: String, audioData: ByteArray) {
        // A repeat call for the message already loaded acts as a toggle: PLAYING pauses and PAUSED
        // resumes. Any other state, such as STOPPED after completion or ERROR, falls through and
        // restarts from the beginning.
        if (_currentMessageId.value == messageId) {
            // Same message - toggle play/pause
            when (_playbackState.value) {
                PlaybackState.PLAYING -> { pause(); return }
                PlaybackState.PAUSED -> { resume(); return }
                else -> { /* Continue to start fresh */ }
            }
        }
        
        // Stop any current playback
        stop()
        
        try {
            _playbackState.value = PlaybackState.LOADING
            // The id is published now so the UI can mark the message before preparation finishes.
            _currentMessageId.value = messageId
            
            // Get or create temp file
            val audioFile = getOrCreateAudioFile(messageId, audioData)
            
            // Set audio routing
            audioManager.isSpeakerphoneOn = _isSpeakerOn.value
            
            // Preparation is asynchronous, so nothing plays until the prepared listener fills in
            // the duration, starts the player and launches the progress loop.
            mediaPlayer = MediaPlayer().apply {
                setDataSource(audioFile.absolutePath)
                setOnPreparedListener { mp ->
                    _playbackDuration.value = mp.duration
                    _playbackProgress.value = 0f
                    _currentPosition.value = 0
                    mp.start()
                    _playbackState.value = PlaybackState.PLAYING
                    startProgressUpdates()
                    Log.d(TAG, "Started playing: $messageId, duration: ${mp.duration}ms")
                }
                setOnCompletionListener {
                    _playbackProgress.value = 1f
                    _playbackState.value = PlaybackState.STOPPED
                    progressJob?.cancel()
                    Log.d(TAG, "Playback complete: $messageId")
                }
                setOnErrorListener { mp, what, extra ->
                    Log.e(TAG, "MediaPlayer error: what=$what, extra=$extra")
                    _playbackState.value = PlaybackState.ERROR
                    progressJob?.cancel()
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    true
                }
                prepareAsync()
            }
        } catch (e: Exception) {
            // Failures from writing the file or setting the data source land here; the id stays
            // set and state becomes ERROR, so the next play of the same message restarts it.
            Log.e(TAG, "Failed to start playback: ${e.message}", e)
            _playbackState.value = PlaybackState.ERROR
        }
    }
    
    /**
     * Pause current playback.
     */
    fun pause() {
        // Only a PLAYING player can be paused; calls in any other state are ignored, which also
        // keeps pause away from a player that is still preparing.
        if (_playbackState.value != PlaybackState.PLAYING) return
        
        try {
            mediaPlayer?.pause()
            _playbackState.value = PlaybackState.PAUSED
            // Cancelling the loop leaves position and progress at their last polled values while
            // paused.
            progressJob?.cancel()
            Log.d(TAG, "Paused playback")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to pause: ${e.message}")
        }
    }
    
    /**
     * Resume paused playback.
     */
    fun resume() {
        // Mirrors pause: only PAUSED resumes, and the progress loop is restarted because pause
        // cancelled it.
        if (_playbackState.value != PlaybackState.PAUSED) return
        
        try {
            mediaPlayer?.start()
            _playbackState.value = PlaybackState.PLAYING
            startProgressUpdates()
            Log.d(TAG, "Resumed playback")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to resume: ${e.message}")
        }
    }
    
    /**
     * Stop playback and reset state.
     */
    fun stop() {
        // The loop is cancelled first so it stops reading the player before release.
        progressJob?.cancel()
        try {
            mediaPlayer?.apply {
                // The isPlaying check skips stop for a player that is paused, completed or
                // preparing; release then frees it in every case.
                if (isPlaying) stop()
                release()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping player: ${e.message}")
        }
        // These fields are reset even when stop or release throws.
        mediaPlayer = null
        _playbackState.value = PlaybackState.IDLE
        _currentMessageId.value = null
        _playbackProgress.value = 0f
        _currentPosition.value = 0
    }
    
    /**
     * Seek to a position in the current audio (0.0 to 1.0).
     */
    fun seekTo(progress: Float) {
        val player = mediaPlayer ?: return
        // For example, a duration of 8000 ms and progress 0.25 give position 2000 ms; progress is
        // published as passed in rather than read back from the player.
        val position = (player.duration * progress).toInt()
        try {
            player.seekTo(position)
            _playbackProgress.value = progress
            _currentPosition.value = position
        } catch (e: Exception) {
            Log.e(TAG, "Failed to seek: ${e.message}")
        }
    }
    
    /**
     * Toggle between speaker and earpiece.
     */
    fun toggleSpeaker() {
        _isSpeakerOn.value = !_isSpeakerOn.value
        // Routing changes take effect on AudioManager immediately, including during playback.
        audioManager.isSpeakerphoneOn = _isSpeakerOn.value
        Log.d(TAG, "Speaker: ${if (_isSpeakerOn.value) "ON" else "OFF (earpiece)"}")
    }
    
    /**
     * Start periodic progress updates.
     */
    private fun startProgressUpdates() {
        // Any earlier loop is cancelled so that resume never leaves two loops running.
        progressJob?.cancel()
        progressJob = scope.launch {
            // The loop also ends by itself once state leaves PLAYING, for example after
            // completion, an error or stop.
            while (isActive && _playbackState.value == PlaybackState.PLAYING) {
                try {
                    val player = mediaPlayer ?: break
                    val position = player.currentPosition
                    val duration = player.duration
                    // Duration can be zero or negative before it is known; skipping those ticks
                    // keeps the division from producing NaN or infinity.
                    if (duration > 0) {
                        _currentPosition.value = position
                        // For example, position 1500 ms of 6000 ms gives progress 0.25.
                        _playbackProgress.value = position.toFloat() / duration
                    }
                } catch (e: Exception) {
                    // Ignored; retried on the next tick
                }
                delay(100) // Update 10 times per second
            }
        }
    }
    
    /**
     * Get or create temp file for audio playback.
     */
    private fun getOrCreateAudioFile(messageId: String, audioData: ByteArray): File {
        // Check cache first
        audioCache[messageId]?.let { 
            // A cached entry is returned only while its file still exists, and audioData is not
            // rewritten in that case.
            if (it.exists()) return it 
        }
        
        // Create new temp file
        val audioDir = File(context.cacheDir, "voice_playback")
        audioDir.mkdirs()
        
        // File names derive from the message id, so writing the same message again overwrites the
        // same file.
        val file = File(audioDir, "voice_$messageId.m4a")
        FileOutputStream(file).use { it.write(audioData) }
        
        // Cache it
        audioCache[messageId] = file
        
        // Limit cache size (keep last 20 files)
        if (audioCache.size > 20) {
            // mutableMapOf keeps insertion order, so the first entry is the earliest inserted; one
            // eviction per new file holds the map at 20 entries.
            val oldest = audioCache.entries.firstOrNull()
            oldest?.let {
                it.value.delete()
                audioCache.remove(it.key)
            }
        }
        
        return file
    }
    
    /**
     * Get duration of an audio file in milliseconds.
     */
    fun getDuration(audioData: ByteArray): Int {
        // One fixed temp file is written, probed synchronously with prepare, and deleted in
        // finally whether or not probing succeeds.
        val tempFile = File(context.cacheDir, "temp_duration.m4a")
        try {
            FileOutputStream(tempFile).use { it.write(audioData) }
            val player = MediaPlayer().apply {
                setDataSource(tempFile.absolutePath)
                prepare()
            }
            val duration = player.duration
            player.release()
            return duration
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get duration: ${e.message}")
            // Zero is returned to callers for a clip that cannot be read.
            return 0
        } finally {
            tempFile.delete()
        }
    }
    
    /**
     * Clear all cached audio files.
     */
    fun clearCache() {
        // Only files tracked in the map are deleted.
        audioCache.values.forEach { it.delete() }
        audioCache.clear()
    }
    
    /**
     * Release resources when the manager is no longer needed.
     */
    fun destroy() {
        // stop runs first so the player releases its file before the files are deleted; cancelling
        // the scope last means any later progress loop launched in it will not run.
        stop()
        clearCache()
        scope.cancel()
    }
}
