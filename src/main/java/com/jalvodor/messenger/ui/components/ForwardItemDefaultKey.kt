package com.jalvodor.messenger.ui.components

/** Default content type for forward target items: none. */
object ForwardItemDefaultKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all rows share one content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
