/*
 * Gives the match id at index, or null when index is out of range.
 */
package com.jalvodor.messenger.ui.viewmodel

internal fun currentSearchMatchId(matches: List<String>, index: Int): String? =
    matches.getOrNull(index)
