package com.jalvodor.messenger.ui.screens

import com.jalvodor.messenger.ui.viewmodel.GroupType

/** `items` `key` — applies the key selector to the item at the given index. */
internal class FilterChipsKeyLambda(
    private val key: (GroupType) -> Any,
    private val items: Array<GroupType>,
) : Function1<Int, Any> {
    /**
     * Index must be a valid position in items or the array access throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
