package com.jalvodor.messenger.ui.screens

import com.jalvodor.messenger.service.GroupManager

/**
 * `items()` `contentType` —리사이클/스크롤 계산용 타입 ID 반환 람다.
 */
internal class DiscoverItemsContentTypeLambda(
    private val contentType: (GroupManager.DiscoveredGroup) -> Any?,
    private val items: List<GroupManager.DiscoveredGroup>,
) : Function1<Int, Any?> {
    /**
     * Items whose lambda returns equal values share one content type, so Compose can reuse their
     * layouts.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
