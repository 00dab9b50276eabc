/*
 * Enumerates five media kinds: image, video, audio, document, location.
 */
package com.jalvodor.messenger.data.model

enum class MediaType {
    IMAGE,
    VIDEO,
    AUDIO,
    DOCUMENT,
    LOCATION
}
