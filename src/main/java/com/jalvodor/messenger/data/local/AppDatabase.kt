/*
 * Declares the Room schema, eleven entity tables at version 1, and one accessor per DAO that
 * Room's implementation fills in. getInstance gives one database per process with double-checked
 * locking on the companion, opening the file named by DATABASE_NAME only on the first call; once
 * INSTANCE is set, later calls skip the lock.
 */
package com.jalvodor.messenger.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.jalvodor.messenger.data.model.BotMessage
import com.jalvodor.messenger.data.model.BotTrigger
import com.jalvodor.messenger.data.model.CallHistoryEntry
import com.jalvodor.messenger.data.model.Contact
import com.jalvodor.messenger.data.model.Group
import com.jalvodor.messenger.data.model.GroupMessage
import com.jalvodor.messenger.data.model.GroupMessageFts
import com.jalvodor.messenger.data.model.Message
import com.jalvodor.messenger.data.model.MessageReaction
import com.jalvodor.messenger.data.model.OSHIBot

/**
 * The app's Room database: contacts, messages, reactions, groups, bots, scheduled calls and call
 * history.
 */
@Database(
    entities = [
        Contact::class,
        Message::class,
        MessageReaction::class,
        Group::class,
        GroupMessage::class,
        GroupMessageFts::class,
        OSHIBot::class,
        BotTrigger::class,
        BotMessage::class,
        ScheduledCallRecord::class,
        CallHistoryEntry::class
    ],
    version = 1,
    exportSchema = false
)
/**
 * Registered at database level, so every DAO and entity in this database can use Converters'
 * conversions.
 */
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun contactDao(): ContactDao
    abstract fun messageDao(): MessageDao
    abstract fun reactionDao(): ReactionDao
    abstract fun groupDao(): GroupDao
    abstract fun botDao(): BotDao
    abstract fun scheduledCallDao(): ScheduledCallDao
    abstract fun callHistoryDao(): CallHistoryDao

    companion object {
        /**
         * Name of the file on disk; changing it opens a new, empty database instead of the
         * existing one.
         */
        private const val DATABASE_NAME = "oshi_database"

        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * One database per process, opened on the application context the first time it is asked
         * for.
         */
        fun getInstance(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // Checked again under the lock so two threads that both saw null build only one
                // database; applicationContext keeps the instance from holding on to an activity.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    DATABASE_NAME
                ).build().also { INSTANCE = it }
            }
        }
    }
}
