/*
 * Maps a lazy-list index to the key derived from the street result stored at that position.
 */
package com.jalvodor.messenger.ui.screens

import com.jalvodor.messenger.data.model.StreetResult

class StreetItemsKey(
    private val key: Function1<StreetResult, Any>,
    private val items: List<StreetResult>
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key.invoke(items[index])
}
