package com.jalvodor.messenger.service

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Steganography service the graph provides for the steganography settings; no screen calls a
 * member of it yet.
 */
@Singleton
class TextSteganography @Inject constructor()
