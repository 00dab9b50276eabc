/*
 * Adapts a per-avatar content-type function to index form by looking up items[index].
 */
package com.jalvodor.messenger.ui.screens

internal class AvatarItemsContentType(private val contentType: Function1<String, Any?>, private val items: List<String>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
