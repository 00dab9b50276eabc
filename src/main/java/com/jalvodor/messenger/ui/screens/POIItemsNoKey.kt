/*
 * A selector that returns null for every point of interest, ignoring its contents.
 */
package com.jalvodor.messenger.ui.screens

import com.jalvodor.messenger.data.model.MapPOI

object POIItemsNoKey : Function1<MapPOI, Any?> {
    override operator fun invoke(item: MapPOI): Any? = null
}
