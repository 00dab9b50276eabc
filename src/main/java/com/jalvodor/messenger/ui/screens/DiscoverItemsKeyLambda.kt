package com.jalvodor.messenger.ui.screens

import com.jalvodor.messenger.service.GroupManager

/** `items` `key` — applies the key selector to the item at the given index. */
internal class DiscoverItemsKeyLambda(
    private val key: (GroupManager.DiscoveredGroup) -> Any,
    private val items: List<GroupManager.DiscoveredGroup>,
) : Function1<Int, Any> {
    /**
     * Index must be within items; an out-of-range index throws instead of yielding a key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
