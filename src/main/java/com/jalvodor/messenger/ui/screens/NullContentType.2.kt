package com.jalvodor.messenger.ui.screens

/**
 * Content type for list items that declare none.
 */
internal object NullContentType : (Any?) -> Nothing? {
    /**
     * Always null, so every item shares one content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
