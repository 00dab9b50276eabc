/*
 * Maps a grid index to its avatar's key through the given key function.
 */
package com.jalvodor.messenger.ui.screens

private class AvatarItemsKey(private val key: Function1<String, Any>, private val items: List<String>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = key.invoke(items[index])
}
