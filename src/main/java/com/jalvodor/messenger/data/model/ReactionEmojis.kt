/*
 * Holds six reaction emoji strings, and ALL gathers them in declaration order, LIKE first.
 */
package com.jalvodor.messenger.data.model

object ReactionEmojis {
    val LIKE = "👍"
    val LOVE = "❤️"
    val LAUGH = "😂"
    val WOW = "😮"
    val SAD = "😢"
    val PRAY = "🙏"

    val ALL = listOf(LIKE, LOVE, LAUGH, WOW, SAD, PRAY)
}
