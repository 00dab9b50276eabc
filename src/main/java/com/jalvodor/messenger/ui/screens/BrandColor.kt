package com.jalvodor.messenger.ui.screens

import com.jalvodor.messenger.ui.theme.OSHIPurple

/** Accent of the group chat and peer screens: the brand purple. */
internal val BrandColor = OSHIPurple

/** Accent of the groups list, its filters and create form: the brand purple. */
internal val GroupBrandColor = OSHIPurple
