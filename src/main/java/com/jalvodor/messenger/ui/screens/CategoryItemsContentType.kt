/*
 * Maps a lazy-list index to the content type of the category item at that position.
 */
package com.jalvodor.messenger.ui.screens

class CategoryItemsContentType(
    private val contentType: Function1<CategoryChipItem, Any?>,
    private val items: List<CategoryChipItem>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
