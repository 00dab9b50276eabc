/*
 * Resolves an index to the key computed for that element of items.
 */
package com.jalvodor.messenger.ui.components

class ForwardItemKeyAt2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
