package com.jalvodor.messenger.service

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Manages sharing-gated profile links (GitHub, LinkedIn, Website, etc.) between contacts.
 *
 * - Processes incoming LINKS_VISIBILITY messages and stores them locally
 * - Lets the user hide or show a contact's links locally
 * - Writes this identity's own LINKS_VISIBILITY message, from the links the profile editors keep in
 *   [OWN_LINKS_PREFS]
 *
 * Wire format:
 *   🔗LINKS_VISIBILITY🔗<json>  where json = {"visible": bool, "links": {"websiteURL": ..., "linkedinURL": ..., ...}}
 */
@Singleton
class ProfileLinksManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        private const val TAG = "ProfileLinksManager"
        private const val PREFS_NAME = "profile_links_prefs"
        private const val KEY_CONTACT_LINKS = "contact_links" // JSON: {contactId: {links...}}
        private const val KEY_CONTACT_VISIBLE = "contact_visible" // JSON: {contactId: bool}
        private const val KEY_HIDDEN_BY_ME = "hidden_by_me" // JSON: {contactId: bool}

        /** The one store of this identity's own links ("profile_link_website", ...). */
        const val OWN_LINKS_PREFS = "oshi_profile_links"

        /**
         * Incoming message content is matched against this exact prefix and the rest is parsed as
         * JSON, so changing it breaks exchange with peers that still send the old prefix.
         */
        const val LINKS_VISIBILITY_PREFIX = "\uD83D\uDD17LINKS_VISIBILITY\uD83D\uDD17"
    }

    /**
     * Opened once at construction; the init block reads it immediately, so every state flow starts
     * from the last saved snapshot.
     */
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // Published state for UI consumption
    private val _contactLinks = MutableStateFlow<Map<String, ProfileLinks>>(emptyMap())
    val contactLinks: StateFlow<Map<String, ProfileLinks>> = _contactLinks.asStateFlow()

    private val _contactLinksVisible = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val contactLinksVisible: StateFlow<Map<String, Boolean>> = _contactLinksVisible.asStateFlow()

    private val _hiddenByMe = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val hiddenByMe: StateFlow<Map<String, Boolean>> = _hiddenByMe.asStateFlow()

    // Version counter to trigger UI refresh
    private val _linksVersion = MutableStateFlow(0L)
    val linksVersion: StateFlow<Long> = _linksVersion.asStateFlow()

    init {
        loadFromPrefs()
    }

    /**
     * Checks if a message is a LINKS_VISIBILITY message.
     */
    fun isLinksVisibilityMessage(content: String): Boolean {
        return content.startsWith(LINKS_VISIBILITY_PREFIX)
    }

    /**
     * Process an incoming LINKS_VISIBILITY message from a contact.
     *
     * @param from The sender's conversation key
     * @param content The wire message content (starts with LINKS_VISIBILITY_PREFIX)
     */
    fun processIncomingVisibility(from: String, content: String) {
        try {
            val jsonString = content.removePrefix(LINKS_VISIBILITY_PREFIX)
            val json = JSONObject(jsonString)

            // A missing or non-boolean "visible" counts as sharing off, so a malformed payload
            // hides links rather than showing them.
            val visible = json.optBoolean("visible", false)
            val linksObj = json.optJSONObject("links")

            // An absent "links" object stores an empty ProfileLinks, which replaces any links
            // received earlier from this sender.
            val links = if (linksObj != null) {
                ProfileLinks(
                    websiteURL = linksObj.optString("websiteURL", "").ifEmpty { null },
                    linkedinURL = linksObj.optString("linkedinURL", "").ifEmpty { null },
                    twitterURL = linksObj.optString("twitterURL", "").ifEmpty { null },
                    instagramURL = linksObj.optString("instagramURL", "").ifEmpty { null },
                    githubURL = linksObj.optString("githubURL", "").ifEmpty { null }
                )
            } else {
                ProfileLinks()
            }

            // Update in-memory state
            val updatedLinks = _contactLinks.value.toMutableMap()
            // Each message fully replaces the stored links for the sender; fields missing from the
            // payload become null, not the previous value.
            updatedLinks[from] = links
            _contactLinks.value = updatedLinks

            val updatedVisible = _contactLinksVisible.value.toMutableMap()
            updatedVisible[from] = visible
            _contactLinksVisible.value = updatedVisible

            // If sharing is turned off, automatically unhide
            if (!visible) {
                val updatedHidden = _hiddenByMe.value.toMutableMap()
                updatedHidden.remove(from)
                _hiddenByMe.value = updatedHidden
            }

            // Bumped on every change so collectors refresh even when a map write leaves equal
            // content and the map flows emit nothing.
            _linksVersion.value += 1
            // Persists all three maps at once; a parse failure above throws before any state or
            // preferences change.
            saveToPrefs()

            // Only the first 8 characters of the key are logged to keep full conversation keys out
            // of logs.
            Log.d(TAG, "Processed profile links from ${from.take(8)}...: visible=$visible, hasLinks=${links.hasAnyLink}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse links visibility message: ${e.message}")
        }
    }

    /**
     * This identity's LINKS_VISIBILITY message: sharing on or off ([visible]) and, only when on,
     * the links stored in [OWN_LINKS_PREFS].
     */
    fun ownLinksVisibilityMessage(visible: Boolean): String {
        val own = context.getSharedPreferences(OWN_LINKS_PREFS, Context.MODE_PRIVATE)
        val json = JSONObject().put("visible", visible)
        if (visible) {
            json.put("links", JSONObject().apply {
                for (type in listOf("website", "linkedin", "twitter", "instagram", "github")) {
                    own.getString("profile_link_$type", "")?.takeIf { it.isNotEmpty() }?.let { put("${type}URL", it) }
                }
            })
        }
        return "$LINKS_VISIBILITY_PREFIX$json"
    }

    /**
     * Get visible links for a specific contact conversation.
     * Returns null if sharing is off, hidden by me, or no links exist.
     */
    fun getVisibleLinks(contactKey: String): ProfileLinks? {
        // A contact never heard from counts as not visible and not hidden, so the result is null.
        val visible = _contactLinksVisible.value[contactKey] ?: false
        val hiddenLocally = _hiddenByMe.value[contactKey] ?: false
        val links = _contactLinks.value[contactKey]

        // Links with every field null return null, as if sharing were off.
        return if (visible && !hiddenLocally && links != null && links.hasAnyLink) links else null
    }

    /**
     * Hide links for a specific conversation locally (user tapped "Hide").
     */
    fun hideLinksFor(conversationKey: String) {
        val updated = _hiddenByMe.value.toMutableMap()
        // Stored as true rather than removed; showLinksFor removes the entry, and a later incoming
        // message with visible=false also removes it.
        updated[conversationKey] = true
        _hiddenByMe.value = updated
        _linksVersion.value += 1
        saveToPrefs()
        Log.d(TAG, "Hidden links locally for ${conversationKey.take(8)}...")
    }

    /**
     * Show links again for a specific conversation (user tapped "Show").
     */
    fun showLinksFor(conversationKey: String) {
        val updated = _hiddenByMe.value.toMutableMap()
        updated.remove(conversationKey)
        _hiddenByMe.value = updated
        _linksVersion.value += 1
        saveToPrefs()
        Log.d(TAG, "Showing links again for ${conversationKey.take(8)}...")
    }

    // --- Persistence ---

    private fun saveToPrefs() {
        try {
            // Save contact links
            val linksJson = JSONObject()
            for ((key, links) in _contactLinks.value) {
                val linkObj = JSONObject()
                links.websiteURL?.let { linkObj.put("websiteURL", it) }
                links.linkedinURL?.let { linkObj.put("linkedinURL", it) }
                links.twitterURL?.let { linkObj.put("twitterURL", it) }
                links.instagramURL?.let { linkObj.put("instagramURL", it) }
                links.githubURL?.let { linkObj.put("githubURL", it) }
                // An entry whose fields are all null is still written as an empty object, so
                // loading keeps the contact's key.
                linksJson.put(key, linkObj)
            }

            // Save visibility
            val visibleJson = JSONObject()
            for ((key, visible) in _contactLinksVisible.value) {
                visibleJson.put(key, visible)
            }

            // Save hidden by me
            val hiddenJson = JSONObject()
            for ((key, hidden) in _hiddenByMe.value) {
                hiddenJson.put(key, hidden)
            }

            prefs.edit()
                .putString(KEY_CONTACT_LINKS, linksJson.toString())
                .putString(KEY_CONTACT_VISIBLE, visibleJson.toString())
                .putString(KEY_HIDDEN_BY_ME, hiddenJson.toString())
                .apply()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save profile links: ${e.message}")
        }
    }

    private fun loadFromPrefs() {
        // One try covers all three keys; a corrupt links entry stops the later maps from loading,
        // and they stay empty.
        try {
            // Load contact links
            val linksStr = prefs.getString(KEY_CONTACT_LINKS, null)
            if (linksStr != null) {
                val linksJson = JSONObject(linksStr)
                val linksMap = mutableMapOf<String, ProfileLinks>()
                for (key in linksJson.keys()) {
                    // getJSONObject and getBoolean throw on a wrong type, aborting the whole load
                    // rather than skipping one entry.
                    val linkObj = linksJson.getJSONObject(key)
                    linksMap[key] = ProfileLinks(
                        websiteURL = linkObj.optString("websiteURL", "").ifEmpty { null },
                        linkedinURL = linkObj.optString("linkedinURL", "").ifEmpty { null },
                        twitterURL = linkObj.optString("twitterURL", "").ifEmpty { null },
                        instagramURL = linkObj.optString("instagramURL", "").ifEmpty { null },
                        githubURL = linkObj.optString("githubURL", "").ifEmpty { null }
                    )
                }
                _contactLinks.value = linksMap
            }

            // Load visibility
            val visibleStr = prefs.getString(KEY_CONTACT_VISIBLE, null)
            if (visibleStr != null) {
                val visibleJson = JSONObject(visibleStr)
                val visibleMap = mutableMapOf<String, Boolean>()
                for (key in visibleJson.keys()) {
                    visibleMap[key] = visibleJson.getBoolean(key)
                }
                _contactLinksVisible.value = visibleMap
            }

            // Load hidden by me
            val hiddenStr = prefs.getString(KEY_HIDDEN_BY_ME, null)
            if (hiddenStr != null) {
                val hiddenJson = JSONObject(hiddenStr)
                val hiddenMap = mutableMapOf<String, Boolean>()
                for (key in hiddenJson.keys()) {
                    hiddenMap[key] = hiddenJson.getBoolean(key)
                }
                _hiddenByMe.value = hiddenMap
            }

            Log.d(TAG, "Loaded ${_contactLinks.value.size} profile link entries from prefs")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load profile links: ${e.message}")
        }
    }
}
