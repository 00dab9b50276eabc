package com.jalvodor.messenger.ui.screens

/** Default content type for list items: none. */
object NullItemFunction : Function1<Any?, Nothing?> {
    /**
     * Returns null for every item, so all items share a single content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
