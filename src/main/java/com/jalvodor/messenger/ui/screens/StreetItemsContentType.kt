/*
 * Maps a lazy-list index to the content type of the street result at that position, and an index
 * outside the list throws.
 */
package com.jalvodor.messenger.ui.screens

import com.jalvodor.messenger.data.model.StreetResult

class StreetItemsContentType(
    private val contentType: Function1<StreetResult, Any?>,
    private val items: List<StreetResult>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
