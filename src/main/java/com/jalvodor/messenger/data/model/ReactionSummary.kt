package com.jalvodor.messenger.data.model

/**
 * A summary of all reactions on a message.
 */
data class ReactionSummary(
    val messageId: String,
    val reactions: Map<String, List<String>>, // keyed by emoji
    val myReaction: String? = null // Current user's reaction, if any
) {
    /**
     * Sums reactors across all emojis; a user reacting with two emojis counts twice, e.g. two
     * emojis with 3 and 2 users give 5.
     */
    val totalCount: Int get() = reactions.values.sumOf { it.size }

    /**
     * Returns 0 for an emoji nobody used instead of null.
     */
    fun getCount(emoji: String): Int = reactions[emoji]?.size ?: 0
}
