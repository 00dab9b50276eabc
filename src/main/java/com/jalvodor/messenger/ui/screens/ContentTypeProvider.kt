/*
 * Looks up the item at an index and returns its content type.
 */
package com.jalvodor.messenger.ui.screens

internal class ContentTypeProvider<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
