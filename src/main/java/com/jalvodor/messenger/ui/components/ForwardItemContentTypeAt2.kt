/*
 * Resolves an index to whatever contentType reports for that element of items.
 */
package com.jalvodor.messenger.ui.components

class ForwardItemContentTypeAt2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

}
