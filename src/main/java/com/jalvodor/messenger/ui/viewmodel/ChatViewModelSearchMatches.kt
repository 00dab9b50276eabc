package com.jalvodor.messenger.ui.viewmodel

import com.jalvodor.messenger.data.model.Message

/**
 * Inactive search or a blank query yields no matches; matching ignores case and reads an edited
 * message's new text.
 */
internal fun searchMatches(msgs: List<Message>, query: String, active: Boolean): List<String> =
    if (active && query.isNotBlank()) msgs.filter { (it.editedContent ?: it.content).contains(query, ignoreCase = true) }.map { it.id }
    else emptyList()
