/*
 * Lists the three ways a group can be run, each with a label for display.
 */
package com.jalvodor.messenger.ui.viewmodel

/**
 * How a group is run: open to anyone, everyone may post and manage, or only admins post.
 */
enum class GroupType(val displayName: String) {
    PUBLIC("Public"),
    COLLABORATIVE("Collaborative"),
    ADMIN_ONLY("Admin Only")
}
