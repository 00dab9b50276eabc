/*
 * Maps a lazy-list index to the content type of the point of interest at that position.
 */
package com.jalvodor.messenger.ui.screens

import com.jalvodor.messenger.data.model.MapPOI

class POIItemsContentType(
    private val contentType: Function1<MapPOI, Any?>,
    private val items: List<MapPOI>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
