/*
 * Returns the key for the item at a given list index.
 */
package com.jalvodor.messenger.ui.screens

internal class ItemKeyProvider<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
