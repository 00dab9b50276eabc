/*
 * Maps a lazy-list index to the key derived from the category item stored there.
 */
package com.jalvodor.messenger.ui.screens

class CategoryItemsKey(
    private val key: Function1<CategoryChipItem, Any>,
    private val items: List<CategoryChipItem>
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key.invoke(items[index])
}
