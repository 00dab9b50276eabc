package com.jalvodor.messenger.ui.screens

// Every item shares the same (null) content type.
val ChannelsTabNoContentType = { _: Any? -> null }
