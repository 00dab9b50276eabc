/*
 * Declares suspend queries that list all stored reactions, save one, and delete a given sender's
 * reactions on one message.
 */
package com.jalvodor.messenger.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.jalvodor.messenger.data.model.MessageReaction

/**
 * Emoji reactions to one-to-one messages.
 */
@Dao
interface ReactionDao {
    @Query("SELECT * FROM message_reactions")
    suspend fun getAllReactionsList(): List<MessageReaction>

    /**
     * A row that clashes on a unique key is overwritten rather than rejected.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(reaction: MessageReaction)

    @Query("DELETE FROM message_reactions WHERE messageId = :messageId AND senderPublicKey = :senderPublicKey")
    suspend fun removeReaction(messageId: String, senderPublicKey: String)
}
