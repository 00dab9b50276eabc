package com.jalvodor.messenger.ui.screens

/**
 * Gives every item the same null content type, so all items share one type.
 */
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(ignored: Any?): Nothing? = null
}
