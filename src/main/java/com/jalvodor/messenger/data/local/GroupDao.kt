/*
 * Declares the queries Room implements for two tables. The groups list comes newest-updated first,
 * and a group's messages come oldest first. The two list reads return Flows that emit again when
 * their table changes. Lookups, writes and search are suspending one-shot calls.
 */
package com.jalvodor.messenger.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.jalvodor.messenger.data.model.Group
import com.jalvodor.messenger.data.model.GroupMessage
import kotlinx.coroutines.flow.Flow

/**
 * Groups and their messages. Message content is full-text indexed for search.
 */
@Dao
interface GroupDao {
    @Query("SELECT * FROM `groups` ORDER BY updatedAt DESC")
    fun getAllGroups(): Flow<List<Group>>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM `groups` WHERE id = :groupId")
    suspend fun getGroupById(groupId: String): Group?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGroup(group: Group)

    /**
     * Finds the row by the group's id. A group with no stored row matches nothing, so nothing is
     * written.
     */
    @Update
    suspend fun updateGroup(group: Group)

    @Query("DELETE FROM `groups` WHERE id = :groupId")
    suspend fun deleteGroup(groupId: String)

    /**
     * Only rows whose groupId equals the argument are returned. Ascending timestamp puts the
     * oldest message first.
     */
    @Query("SELECT * FROM group_messages WHERE groupId = :groupId ORDER BY timestamp ASC")
    fun getGroupMessages(groupId: String): Flow<List<GroupMessage>>

    @Query("SELECT * FROM group_messages WHERE id = :messageId")
    suspend fun getMessageById(messageId: String): GroupMessage?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGroupMessage(message: GroupMessage)

    @Query("DELETE FROM group_messages WHERE id = :messageId")
    suspend fun deleteMessage(messageId: String)

    /** [query] is an FTS4 MATCH expression, e.g. "hel*" for words starting with "hel". */
    @Query(
        "SELECT group_messages.* FROM group_messages " +
            "JOIN group_messages_fts ON group_messages.rowid = group_messages_fts.rowid " +
            "WHERE group_messages.groupId = :groupId AND group_messages_fts MATCH :query " +
            "ORDER BY group_messages.timestamp DESC"
    )
    /**
     * Both conditions must hold, so a word that matches in another group's message is left out of
     * the results.
     */
    suspend fun searchMessages(groupId: String, query: String): List<GroupMessage>
}
