/*
 * Each constant fixes its emoji when declared, so a new kind must come with one.
 */
package com.jalvodor.messenger.service

/**
 * Kind of profile link; [icon] is the emoji shown for it in the pinned links bar.
 */
enum class LinkType(val icon: String) {
    WEBSITE("🌐"),
    LINKEDIN("💼"),
    TWITTER("🐦"),
    INSTAGRAM("📷"),
    GITHUB("💻")
}
