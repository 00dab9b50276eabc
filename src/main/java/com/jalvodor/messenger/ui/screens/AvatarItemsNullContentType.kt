package com.jalvodor.messenger.ui.screens

// ───────── AVATAR SELECTION ─────────

private val AvatarItemsNullContentType: (Any?) -> Nothing? = { null }
