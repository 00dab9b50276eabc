package com.jalvodor.messenger.ui.screens

/**
 * Gives every item the same null content type, so all items share one type.
 * Content type for list items that declare none.
 */
object NullContentType : (Any?) -> Nothing? {
    /**
     * Always null, so every item shares one content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
