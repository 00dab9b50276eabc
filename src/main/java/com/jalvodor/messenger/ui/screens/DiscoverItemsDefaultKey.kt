package com.jalvodor.messenger.ui.screens

/** Default `items` lambda — always returns null. */
internal object DiscoverItemsDefaultKey : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument and returns null, so every item gets a null result here.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
