package com.jalvodor.messenger.service

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.media.AudioManager
import android.util.Log

/**
 * Proximity Sensor Listener
 *
 * Monitors the device proximity sensor to switch audio to the
 * earpiece (near), and to the speaker (far) during video calls.
 */
class ProximitySensorListener(private val manager: EnhancedCallManager) :
    SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_PROXIMITY) return

        val distance = event.values[0]
        val maxRange = event.sensor.maximumRange
        // Sensors often report either zero or maximumRange, so anything under maximum counts as
        // near.
        val isNear = distance < maxRange

        // Nothing to route without an audio manager
        val am = manager.audioManager ?: return
        // A null call is treated as a voice call.
        val currentCallData = manager._currentCall.value
        // Check if the current call is a video call.
        val isVideoCall = currentCallData?.isVideoCall == true

        if (isNear) {
            // Near always forces the earpiece, even on video calls, so the speaker is off against
            // the ear.
            am.isSpeakerphoneOn = false
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            manager._isSpeakerOn.value = false
            Log.d("EnhancedCallManager", "📱 Proximity: NEAR — switching to earpiece")
        } else {
            // If the call is video, force speakerphone to true.
            if (isVideoCall) {
                // Far restores the speaker only for video; voice calls keep whatever routing is
                // set.
                am.isSpeakerphoneOn = true
                manager._isSpeakerOn.value = true
                Log.d("EnhancedCallManager", "📱 Proximity: FAR (video) — switching to speaker")
            } else {
                // For voice calls, the proximity sensor does not switch to speaker.
                Log.d("EnhancedCallManager", "📱 Proximity: FAR (voice) — keeping earpiece")
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
}
