/*
 * Backs a bot portal screen with three separate state flows: the portal list, a multi-step bot
 * creation form, and a single bot's detail view. At construction it starts three collectors that
 * mirror the bot manager's bots and the group manager's joined and discovered groups into portal
 * state. The creation setters only edit the in-memory form; createBot then sends the whole form to
 * the bot manager in a fixed order. The detail actions all work on whichever bot loadBotDetail
 * last placed in detail state, and loadBotDetail cancels any earlier load first.
 */
package com.jalvodor.messenger.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.jalvodor.messenger.data.model.BotMessage
import com.jalvodor.messenger.data.model.BotTemplate
import com.jalvodor.messenger.data.model.BotTrigger
import com.jalvodor.messenger.data.model.BotType
import com.jalvodor.messenger.data.model.Group
import com.jalvodor.messenger.data.model.OSHIBot
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.service.BotManager
import com.jalvodor.messenger.service.GroupManager

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * ViewModel for OSHI Bot Portal.
 */
class BotPortalViewModel @Inject constructor(
    private val botManager: BotManager,
    private val cryptoManager: CryptoManager,
    private val groupManager: GroupManager,
) : ViewModel() {

    /**
     * bots holds the full list from the manager and filteredBots holds the subset matching
     * searchQuery, so the two are always rewritten together, in the bots collector and in
     * updateSearchQuery.
     */
    data class PortalUiState(
        val selectedTab: PortalTab = PortalTab.BOTS,
        val searchQuery: String = "",
        val bots: List<OSHIBot> = emptyList(),
        val filteredBots: List<OSHIBot> = emptyList(),
        val myChannels: List<Group> = emptyList(),
        val discoveredChannels: List<GroupManager.DiscoveredGroup> = emptyList(),
        val isLoading: Boolean = false,
        val error: String? = null,
    )

    enum class PortalTab { CHANNELS, BOTS, APPS }

    /**
     * Collectors and UI calls both write here, each by copying the current value and replacing it,
     * so every update keeps the fields it does not touch.
     */
    private val _portalState = MutableStateFlow(PortalUiState())
    val portalState: StateFlow<PortalUiState> = _portalState.asStateFlow()

    // Bot creation state
    data class CreateBotState(
        val step: Int = 0,
        val name: String = "",
        val username: String = "",
        val description: String = "",
        val selectedType: BotType = BotType.AUTOMATION,
        val selectedTemplate: BotTemplate? = null,
        val triggers: List<BotTrigger> = emptyList(),
        val webhookURL: String = "",
        val scriptContent: String = "",
        val selectedGroups: List<String> = emptyList(), // group IDs to assign
        val isCreating: Boolean = false,
        val createdBot: OSHIBot? = null,
        val error: String? = null,
    )

    /**
     * step moves within 0..3 through nextStep and previousStep; only a successful createBot sets
     * it to 4 to mark the form as finished.
     */
    private val _createBotState = MutableStateFlow(CreateBotState())
    val createBotState: StateFlow<CreateBotState> = _createBotState.asStateFlow()

    // Bot detail state
    data class BotDetailState(
        val bot: OSHIBot? = null,
        val triggers: List<BotTrigger> = emptyList(),
        val messages: List<BotMessage> = emptyList(),
        val isEditing: Boolean = false,
        val showDeleteConfirm: Boolean = false,
        val testMessage: String = "",
        val isSending: Boolean = false,
    )

    private val _botDetailState = MutableStateFlow(BotDetailState())
    val botDetailState: StateFlow<BotDetailState> = _botDetailState.asStateFlow()
    /**
     * The job stays alive while it collects triggers, so it is kept here to let the next load
     * cancel it before a second collector starts.
     */
    private var botDetailJob: Job? = null

    init {
        // Collect bots
        viewModelScope.launch {
            // Each new bot list is filtered again with the current query, so an active search
            // still applies when bots are added or changed.
            botManager.bots.collect { bots ->
                _portalState.value = _portalState.value.copy(
                    bots = bots,
                    filteredBots = filterBots(bots, _portalState.value.searchQuery),
                )
            }
        }

        // Collect local channels (public groups)
        viewModelScope.launch {
            // Only public groups appear as the user's channels; private groups are dropped.
            groupManager.groups.collect { groups ->
                _portalState.value = _portalState.value.copy(
                    myChannels = groups.filter { it.isPublic },
                )
            }
        }

        // Collect discovered channels
        viewModelScope.launch {
            groupManager.discoveredGroups.collect { discovered ->
                _portalState.value = _portalState.value.copy(
                    discoveredChannels = discovered,
                )
            }
        }
    }

    fun selectTab(tab: PortalTab) {
        _portalState.value = _portalState.value.copy(selectedTab = tab)
    }

    fun updateSearchQuery(query: String) {
        // Filters the last bot list stored in state rather than asking the manager again.
        _portalState.value = _portalState.value.copy(
            searchQuery = query,
            filteredBots = filterBots(_portalState.value.bots, query),
        )
    }

    private fun filterBots(bots: List<OSHIBot>, query: String): List<OSHIBot> {
        // A blank query, such as only spaces, returns the full list unchanged.
        if (query.isBlank()) return bots
        // Case-insensitive substring match on name, username or description; for example, "Echo"
        // matches a bot whose username is "echobot".
        return bots.filter { bot ->
            bot.name.contains(query, ignoreCase = true) ||
                    bot.username.contains(query, ignoreCase = true) ||
                    bot.description.contains(query, ignoreCase = true)
        }
    }

    // ── Bot Creation ──

    fun showCreateBot() {
        // Opening and dismissing both reset the form to its defaults, so no draft, created bot or
        // error carries over.
        _createBotState.value = CreateBotState()
    }

    fun dismissCreateBot() {
        _createBotState.value = CreateBotState()
    }

    fun updateBotName(name: String) {
        _createBotState.value = _createBotState.value.copy(name = name)
    }

    fun updateBotUsername(username: String) {
        // Removes spaces and lowercases the input, so "My Bot" becomes "mybot".
        _createBotState.value = _createBotState.value.copy(username = username.replace(" ", "").lowercase())
    }

    fun updateBotDescription(description: String) {
        _createBotState.value = _createBotState.value.copy(description = description)
    }

    fun selectBotType(type: BotType) {
        _createBotState.value = _createBotState.value.copy(selectedType = type)
    }

    fun selectTemplate(template: BotTemplate) {
        // Picking a template replaces the type, triggers and script outright, so triggers added
        // before are lost; a template with no script leaves an empty string, which createBot
        // treats as no script.
        _createBotState.value = _createBotState.value.copy(
            selectedType = template.type,
            selectedTemplate = template,
            triggers = template.triggers,
            scriptContent = template.scriptTemplate ?: "",
        )
    }

    fun addTrigger(trigger: BotTrigger) {
        // Builds a new list instead of changing the one held in state; no duplicate check is made.
        val current = _createBotState.value.triggers.toMutableList()
        current.add(trigger)
        _createBotState.value = _createBotState.value.copy(triggers = current)
    }

    fun removeTrigger(triggerId: String) {
        // Drops every trigger with this id; an unknown id leaves the list as it was.
        val current = _createBotState.value.triggers
        _createBotState.value = _createBotState.value.copy(
            triggers = current.filter { it.id != triggerId },
        )
    }

    fun updateWebhookURL(url: String) {
        _createBotState.value = _createBotState.value.copy(webhookURL = url)
    }

    fun updateScriptContent(script: String) {
        _createBotState.value = _createBotState.value.copy(scriptContent = script)
    }

    fun toggleGroupAssignment(groupId: String) {
        val current = _createBotState.value.selectedGroups.toMutableList()
        // An ID already present is removed and an absent one is added, so through this method each
        // group appears at most once.
        if (groupId in current) current.remove(groupId) else current.add(groupId)
        _createBotState.value = _createBotState.value.copy(selectedGroups = current)
    }

    fun nextStep() {
        val current = _createBotState.value.step
        // Caps the form at step 3; step 4 is reached only when createBot succeeds.
        if (current < 3) {
            _createBotState.value = _createBotState.value.copy(step = current + 1)
        }
    }

    fun previousStep() {
        val current = _createBotState.value.step
        if (current > 0) {
            _createBotState.value = _createBotState.value.copy(step = current - 1)
        }
    }

    fun createBot() {
        // The form is read once before launching, so edits made while the bot is being created are
        // not used.
        val state = _createBotState.value
        viewModelScope.launch {
            _createBotState.value = _createBotState.value.copy(isCreating = true)
            try {
                val pubKey = cryptoManager.exportPublicKeyBase64()
                val bot = botManager.createBot(
                    name = state.name,
                    username = state.username,
                    description = state.description,
                    type = state.selectedType,
                    ownerPublicKey = pubKey,
                )

                // Add triggers
                for (trigger in state.triggers) {
                    // Triggers are added only after the bot exists, because each one needs the new
                    // bot's id.
                    botManager.addTrigger(bot.id, trigger)
                }

                // Set webhook/script
                if (state.webhookURL.isNotBlank() || state.scriptContent.isNotBlank()) {
                    // Runs only when a webhook or a script is set; the blank one is stored as
                    // null, so a webhook with an empty script saves scriptContent as null.
                    val updated = bot.copy(
                        webhookURL = state.webhookURL.ifBlank { null },
                        scriptContent = state.scriptContent.ifBlank { null },
                    )
                    botManager.updateBot(updated)
                }

                // Assign to groups
                for (groupId in state.selectedGroups) {
                    botManager.assignBotToGroup(bot.id, groupId)
                }

                // createdBot is the bot returned by createBot, not the copy carrying the webhook
                // and script.
                _createBotState.value = _createBotState.value.copy(
                    isCreating = false,
                    createdBot = bot,
                    step = 4,
                )
            } catch (e: Exception) {
                // An exception at any step skips the remaining steps, and steps already done are
                // not undone; the message stored here can be null.
                _createBotState.value = _createBotState.value.copy(
                    isCreating = false,
                    error = e.message,
                )
            }
        }
    }

    // ── Bot Detail ──

    fun loadBotDetail(botId: String) {
        botDetailJob?.cancel()
        botDetailJob = viewModelScope.launch {
            // Takes one snapshot of the bot list, so later changes to this bot in the manager do
            // not refresh the detail copy.
            val bots = botManager.bots.first()
            val bot = bots.firstOrNull { it.id == botId }
            // For an unknown id the detail state is left as it was.
            if (bot != null) {
                // A fresh state clears the triggers, messages and test text of the previous bot;
                // the trigger collection below then runs until this job is cancelled.
                _botDetailState.value = BotDetailState(bot = bot)
                // Collect triggers
                botManager.getTriggersForBot(botId).collect { triggers ->
                    _botDetailState.value = _botDetailState.value.copy(triggers = triggers)
                }
            }
        }
    }

    fun toggleBotEnabled(botId: String) {
        viewModelScope.launch {
            // After the toggle completes, isEnabled is flipped locally only if the detail view
            // shows the same bot.
            botManager.toggleBot(botId)
            // The detail copy follows, as in updateBotPermission.
            _botDetailState.value.bot?.takeIf { it.id == botId }?.let { _botDetailState.value = _botDetailState.value.copy(bot = it.copy(isEnabled = !it.isEnabled)) }
        }
    }

    fun deleteBot(botId: String) {
        viewModelScope.launch {
            // Works on the bot held in detail state and does nothing when none is loaded.
            val bot = _botDetailState.value.bot ?: return@launch
            botManager.deleteBot(bot)
        }
    }

    fun deleteTrigger(triggerId: String) {
        viewModelScope.launch {
            // The detail trigger list is not edited here; it changes only when the
            // getTriggersForBot flow emits again.
            botManager.removeTrigger(triggerId)
        }
    }

    // ── Channel Discovery ──

    fun joinDiscoveredChannel(discovered: GroupManager.DiscoveredGroup) {
        // Called directly, outside any coroutine; discovered channels update through the collector
        // started in init.
        groupManager.joinDiscoveredGroup(discovered)
    }

    // ── Registration ──

    fun registerBotWithServer(botId: String) {
        viewModelScope.launch {
            // Registers the bot held in detail state; with no bot loaded, nothing is sent.
            val bot = _botDetailState.value.bot ?: return@launch
            botManager.registerBotWithServer(bot)
        }
    }

    // ── Permissions Update ──

    fun updateBotPermission(botId: String, field: String, value: Boolean) {
        viewModelScope.launch {
            val bot = _botDetailState.value.bot ?: return@launch
            // Permissions are JSON text; text that fails to parse falls back to an empty object,
            // which drops any existing keys.
            val permsJson = try { JSONObject(bot.permissions) } catch (_: Exception) { JSONObject() }
            // Setting "y" to false on {"x":true} gives {"x":true,"y":false}, and an existing key
            // is overwritten.
            permsJson.put(field, value)
            val updated = bot.copy(permissions = permsJson.toString())
            botManager.updateBot(updated)
            // The detail copy is set to the same object that was saved, so the screen matches
            // without reloading.
            _botDetailState.value = _botDetailState.value.copy(bot = updated)
        }
    }

    // ── Test Message ──

    fun updateTestMessage(message: String) {
        _botDetailState.value = _botDetailState.value.copy(testMessage = message)
    }

    fun sendTestMessage() {
        // Returns without launching when no bot is loaded or the message is blank.
        val bot = _botDetailState.value.bot ?: return
        val message = _botDetailState.value.testMessage
        if (message.isBlank()) return

        viewModelScope.launch {
            _botDetailState.value = _botDetailState.value.copy(isSending = true)
            try {
                // assignedGroups is comma-separated and the first non-empty ID is used, so
                // ",g1,g2" gives "g1"; with none, an empty string is passed on.
                val groupId = bot.assignedGroups.split(",").filter { it.isNotEmpty() }.firstOrNull() ?: ""
                botManager.sendTestMessage(bot, groupId, message)
                // The input is cleared only on success; after a failure the text stays so it can
                // be sent again.
                _botDetailState.value = _botDetailState.value.copy(testMessage = "", isSending = false)
            } catch (_: Exception) {
                _botDetailState.value = _botDetailState.value.copy(isSending = false)
            }
        }
    }
}
