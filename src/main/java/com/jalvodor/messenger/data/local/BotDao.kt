/*
 * Declares storage for bots, their triggers and their messages, which sit in three tables tied
 * together by a botId column. Each read comes in two forms: a Flow that emits again after a write
 * to its table, and a suspend call that returns one snapshot.
 */
package com.jalvodor.messenger.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.jalvodor.messenger.data.model.BotMessage
import com.jalvodor.messenger.data.model.BotTrigger
import com.jalvodor.messenger.data.model.OSHIBot
import kotlinx.coroutines.flow.Flow

/**
 * Bots, their triggers and the messages exchanged with them.
 */
@Dao
interface BotDao {
    /**
     * With REPLACE, saving a bot whose id is already stored overwrites that row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBot(bot: OSHIBot)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTrigger(trigger: BotTrigger)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBotMessage(message: BotMessage)

    /**
     * Matches the stored row by primary key. A bot that was never inserted is not written, and no
     * error is raised.
     */
    @Update
    suspend fun updateBot(bot: OSHIBot)

    @Query("DELETE FROM bots WHERE id = :botId")
    suspend fun deleteBot(botId: String)

    @Query("DELETE FROM bot_triggers WHERE id = :triggerId")
    suspend fun deleteTrigger(triggerId: String)

    /**
     * Newest bots come first, ordered by createdAt. getAllBotsList below runs the same query once.
     */
    @Query("SELECT * FROM bots ORDER BY createdAt DESC")
    fun getAllBots(): Flow<List<OSHIBot>>

    @Query("SELECT * FROM bots ORDER BY createdAt DESC")
    suspend fun getAllBotsList(): List<OSHIBot>

    @Query("SELECT * FROM bots WHERE id = :botId")
    suspend fun getBotById(botId: String): OSHIBot?

    @Query("SELECT * FROM bots WHERE id = :botId")
    fun getBotFlow(botId: String): Flow<OSHIBot?>

    @Query("SELECT * FROM bot_triggers WHERE botId = :botId")
    fun getTriggersForBot(botId: String): Flow<List<BotTrigger>>

    @Query("SELECT * FROM bot_triggers WHERE botId = :botId")
    suspend fun getTriggersForBotList(botId: String): List<BotTrigger>

    /**
     * Newest messages come first, capped at limit rows. For example, limit 50 with 120 stored
     * messages yields the latest 50.
     */
    @Query("SELECT * FROM bot_messages WHERE botId = :botId ORDER BY timestamp DESC LIMIT :limit")
    fun getBotMessages(botId: String, limit: Int): Flow<List<BotMessage>>

    @Query("SELECT COUNT(*) FROM bot_messages WHERE botId = :botId")
    suspend fun getBotMessageCount(botId: String): Int
}
