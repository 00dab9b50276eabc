/*
 * Declares the one write for finished calls; an entry whose key clashes replaces the stored one.
 */
package com.jalvodor.messenger.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import com.jalvodor.messenger.data.model.CallHistoryEntry

/**
 * Finished calls.
 */
@Dao
interface CallHistoryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entry: CallHistoryEntry)
}
