/*
 * A key function that ignores its argument and always returns null.
 */
package com.jalvodor.messenger.ui.screens

private object NullItemsKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}
