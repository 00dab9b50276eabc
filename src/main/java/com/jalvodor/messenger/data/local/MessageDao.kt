/*
 * Declares the message queries: two reads that return Flows of the list sorted oldest first, a
 * lookup by id that may return null, and suspend writes that insert or replace, update a whole
 * row, set the read or delivered flag, or act on a whole conversation. Conversation queries pair
 * isFromMe with the key, so a key counts as sender only on received rows and as recipient only on
 * sent rows.
 */
package com.jalvodor.messenger.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.jalvodor.messenger.data.model.Message
import kotlinx.coroutines.flow.Flow

/**
 * One-to-one messages. A conversation is every message received from a contact plus every
 * message sent to them.
 */
@Dao
interface MessageDao {
    @Query("SELECT * FROM messages ORDER BY timestamp ASC")
    fun getAllMessages(): Flow<List<Message>>

    @Query(
        "SELECT * FROM messages WHERE (isFromMe = 0 AND senderPublicKey = :publicKey) " +
            "OR (isFromMe = 1 AND recipientPublicKey = :publicKey) ORDER BY timestamp ASC"
    )
    fun getMessagesForContact(publicKey: String): Flow<List<Message>>

    @Query("SELECT * FROM messages WHERE id = :id")
    suspend fun getMessageById(id: String): Message?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(message: Message)

    @Update
    suspend fun update(message: Message)

    @Query("UPDATE messages SET isRead = 1 WHERE id = :messageId")
    suspend fun markAsReadById(messageId: String)

    @Query("UPDATE messages SET isDelivered = 1 WHERE id = :messageId")
    suspend fun markAsDeliveredById(messageId: String)

    /**
     * Touches only received rows from this key that are still unread.
     */
    @Query("UPDATE messages SET isRead = 1 WHERE isFromMe = 0 AND senderPublicKey = :publicKey AND isRead = 0")
    suspend fun markConversationAsRead(publicKey: String)

    @Query(
        "DELETE FROM messages WHERE (isFromMe = 0 AND senderPublicKey = :publicKey) " +
            "OR (isFromMe = 1 AND recipientPublicKey = :publicKey)"
    )
    suspend fun deleteConversation(publicKey: String)
}
