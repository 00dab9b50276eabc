/*
 * Declares suspend queries that list scheduled call records, save one, and change the status and
 * response of one record; Room implements them.
 */
package com.jalvodor.messenger.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Scheduled calls, as plain records.
 */
@Dao
interface ScheduledCallDao {
    /**
     * Sorted so the earliest scheduledTime comes first; rows with equal times come back in no
     * defined order.
     */
    @Query("SELECT * FROM scheduled_calls ORDER BY scheduledTime ASC")
    suspend fun getAllScheduledCallsList(): List<ScheduledCallRecord>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(record: ScheduledCallRecord)

    @Query("UPDATE scheduled_calls SET status = :status, myResponse = :myResponse WHERE id = :id")
    suspend fun updateStatus(id: String, status: String, myResponse: String)
}
