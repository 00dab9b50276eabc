package com.jalvodor.messenger.ui.screens

// ───────── AVATAR SELECTION ─────────

internal val AvatarItemsNullContentType: (Any?) -> Nothing? = { null }
