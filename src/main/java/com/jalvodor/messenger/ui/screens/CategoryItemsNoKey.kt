/*
 * A selector that returns null for every category item, whatever it contains.
 */
package com.jalvodor.messenger.ui.screens

object CategoryItemsNoKey : Function1<CategoryChipItem, Any?> {
    override operator fun invoke(item: CategoryChipItem): Any? = null
}
