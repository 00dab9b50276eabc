package com.jalvodor.messenger.ui.screens

import com.jalvodor.messenger.ui.viewmodel.GroupType

/**
 * `items()` `contentType` — 리사이클/스크롤 계산용 타입 ID 반환 람다.
 */
internal class FilterChipsContentTypeLambda(
    private val contentType: (GroupType) -> Any?,
    private val items: Array<GroupType>,
) : Function1<Int, Any?> {
    /**
     * Equal return values mark chips as one content type for layout reuse.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
