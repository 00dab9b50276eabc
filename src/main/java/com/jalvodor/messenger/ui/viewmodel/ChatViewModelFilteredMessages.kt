/*
 * Keeps messages whose timestamp falls within the inclusive range. A null bound leaves that side
 * open, and when both are null the list is returned unchanged.
 */
package com.jalvodor.messenger.ui.viewmodel

import com.jalvodor.messenger.data.model.Message

internal fun filteredMessages(
    list: List<Message>,
    dateStart: Long?,
    dateEnd: Long?,
): List<Message> = if (dateStart == null && dateEnd == null) list
else list.filter { msg ->
    (dateStart == null || msg.timestamp >= dateStart) &&
        (dateEnd == null || msg.timestamp <= dateEnd)
}
