/*
 * Lists three kinds of system message, usable only inside this file.
 */
package com.jalvodor.messenger.ui.screens

private enum class SystemMessageType {
    PROFILE_UPDATE,
    WALLPAPER_UPDATE,
    KEY_ROTATION
}
