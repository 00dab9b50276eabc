/*
 * Turns a per-pattern content-type function into an index-based one by looking up the index in
 * items.
 */
package com.jalvodor.messenger.ui.components

private class EmojiContentType(
    private val contentType: (ChatWallpaper.EmojiPattern) -> Any?,
    private val items: List<ChatWallpaper.EmojiPattern>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
