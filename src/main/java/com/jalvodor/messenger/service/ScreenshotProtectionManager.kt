/*
 * Holds an app-wide screenshot-blocking switch and a set of screen names, persists both in private
 * SharedPreferences and publishes them as StateFlows. loadSettings runs in init, so the flows hold
 * saved values before any caller reads them, and every mutator writes back through saveSettings.
 * Activities passed to registerActivity have FLAG_SECURE set or cleared whenever the switch
 * changes, until they are unregistered.
 */
package com.jalvodor.messenger.service

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.view.WindowManager
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Manages global screenshot protection for the app
 * When enabled, all screens will be secured (screenshot/recording blocked)
 */
@Singleton
class ScreenshotProtectionManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        private const val TAG = "ScreenshotProtection"
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(
        "screenshot_protection",
        Context.MODE_PRIVATE
    )

    /**
     * This true is replaced in init by the stored value, which also defaults to true.
     */
    private val _isProtectionEnabled = MutableStateFlow(true) // Enabled by default
    val isProtectionEnabled: StateFlow<Boolean> = _isProtectionEnabled.asStateFlow()

    /**
     * An empty set means no filtering, so isScreenProtected treats every screen as protected.
     */
    private val _protectedScreens = MutableStateFlow<Set<String>>(emptySet())
    val protectedScreens: StateFlow<Set<String>> = _protectedScreens.asStateFlow()

    // Track activities that should have protection
    private val activities = mutableSetOf<Activity>()

    init {
        loadSettings()
    }

    /**
     * Enable screenshot protection globally
     */
    fun enableProtection() {
        // The value is set before saveSettings so that the new state is what gets persisted.
        _isProtectionEnabled.value = true
        saveSettings()

        // Apply to all registered activities
        activities.forEach { activity ->
            applyProtection(activity)
        }

        Log.d(TAG, "Screenshot protection enabled")
    }

    /**
     * Disable screenshot protection
     */
    fun disableProtection() {
        _isProtectionEnabled.value = false
        saveSettings()

        // Remove from all registered activities
        activities.forEach { activity ->
            removeProtection(activity)
        }

        Log.d(TAG, "Screenshot protection disabled")
    }

    /**
     * Toggle protection state
     */
    fun toggleProtection(): Boolean {
        // Returns the state after the switch, for example true when protection was off.
        if (_isProtectionEnabled.value) {
            disableProtection()
        } else {
            enableProtection()
        }
        return _isProtectionEnabled.value
    }

    /**
     * Register an activity to be protected
     */
    fun registerActivity(activity: Activity) {
        // Adding an activity already in the set leaves the set unchanged, but FLAG_SECURE is still
        // applied again.
        activities.add(activity)
        if (_isProtectionEnabled.value) {
            applyProtection(activity)
        }
        Log.d(TAG, "Registered activity: ${activity.javaClass.simpleName}")
    }

    /**
     * Unregister an activity
     */
    fun unregisterActivity(activity: Activity) {
        // Activities are held strongly in the set, so each registered one stays referenced until
        // it is removed here.
        activities.remove(activity)
        Log.d(TAG, "Unregistered activity: ${activity.javaClass.simpleName}")
    }

    /**
     * Add a screen to the protected list (whitelist)
     */
    fun addProtectedScreen(screenName: String) {
        // The set is copied, changed and reassigned, so the StateFlow value is never mutated in
        // place. Adding a name already present yields an equal set and emits nothing.
        val current = _protectedScreens.value.toMutableSet()
        current.add(screenName)
        _protectedScreens.value = current
        saveSettings()
    }

    /**
     * Remove a screen from the protected list
     */
    fun removeProtectedScreen(screenName: String) {
        val current = _protectedScreens.value.toMutableSet()
        current.remove(screenName)
        _protectedScreens.value = current
        saveSettings()
    }

    /**
     * Check if a screen is protected
     */
    fun isScreenProtected(screenName: String): Boolean {
        // Example: with protection on and the set {chat}, chat is protected and settings is not.
        // With an empty set both are protected, and with protection off neither is.
        return _isProtectionEnabled.value &&
               (_protectedScreens.value.isEmpty() || _protectedScreens.value.contains(screenName))
    }

    /**
     * Apply FLAG_SECURE to an activity
     */
    fun applyProtection(activity: Activity) {
        // The flag goes on the whole window regardless of the screen-name set, which is only
        // consulted through isScreenProtected.
        try {
            @Suppress("DEPRECATION")
            activity.window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
            Log.d(TAG, "Screenshot protection applied to ${activity.javaClass.simpleName}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to apply protection: ${e.message}")
        }
    }

    /**
     * Remove FLAG_SECURE from an activity
     */
    fun removeProtection(activity: Activity) {
        try {
            @Suppress("DEPRECATION")
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            Log.d(TAG, "Removed protection from ${activity.javaClass.simpleName}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to remove protection: ${e.message}")
        }
    }

    /**
     * Window flags to apply for the current protection state
     */
    fun getSecureWindowFlags(): Int {
        // Yields FLAG_SECURE or 0 for callers that combine it into their own window flags.
        return if (_isProtectionEnabled.value) {
            WindowManager.LayoutParams.FLAG_SECURE
        } else {
            0
        }
    }

    private fun loadSettings() {
        _isProtectionEnabled.value = prefs.getBoolean("protection_enabled", true)
        _protectedScreens.value = prefs.getStringSet("protected_screens", emptySet()) ?: emptySet()
    }

    private fun saveSettings() {
        // apply() writes asynchronously, so the in-memory flows are updated before storage is.
        prefs.edit()
            .putBoolean("protection_enabled", _isProtectionEnabled.value)
            .putStringSet("protected_screens", _protectedScreens.value)
            .apply()
    }
}
