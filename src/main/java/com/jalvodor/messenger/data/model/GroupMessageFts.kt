package com.jalvodor.messenger.data.model

import androidx.room.Entity
import androidx.room.Fts4

/**
 * Full-text index over the content of group_messages, kept in step with it by triggers; its rowid
 * is the rowid of the indexed message.
 */
@Fts4(contentEntity = GroupMessage::class)
@Entity(tableName = "group_messages_fts")
data class GroupMessageFts(
    val content: String
)
