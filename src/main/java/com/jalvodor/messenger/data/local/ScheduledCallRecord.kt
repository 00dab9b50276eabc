/*
 * Room entity storing one scheduled call per id, with its two participant keys, timing, call type,
 * status and own response.
 */
package com.jalvodor.messenger.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "scheduled_calls")
data class ScheduledCallRecord(
    @PrimaryKey
    val id: String,
    val creatorPublicKey: String,
    val peerPublicKey: String,
    val scheduledTime: Long,
    val timezone: String,
    val isVideoCall: Boolean,
    val status: String,
    val myResponse: String,
    val createdAt: Long
)
