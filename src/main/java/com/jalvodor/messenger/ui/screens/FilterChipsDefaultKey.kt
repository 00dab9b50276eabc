package com.jalvodor.messenger.ui.screens

/** Default `items` lambda — always returns null. */
internal object FilterChipsDefaultKey : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument and always yields null.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
