/*
 * A selector that returns null for every street result, regardless of its contents.
 */
package com.jalvodor.messenger.ui.screens

import com.jalvodor.messenger.data.model.StreetResult

object StreetItemsNoKey : Function1<StreetResult, Any?> {
    override operator fun invoke(item: StreetResult): Any? = null
}
