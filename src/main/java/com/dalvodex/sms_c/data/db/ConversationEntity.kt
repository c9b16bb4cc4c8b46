/*
 * Summary of a device's thread with one number: last message, its time, direction and status, and
 * the unread flag. updatedAt defaults to construction time.
 */
package com.dalvodex.sms_c.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Holds the summary to one row per device and number.
 */
@Entity(
    tableName = "conversations",
    indices = [Index("deviceId", "contactNumber", unique = true)]
)
data class ConversationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val deviceId: Int,
    val contactNumber: String,
    val contactName: String?,
    val lastMessage: String?,
    val lastMessageTime: Long,
    val lastDirection: String,
    val lastStatus: String?,
    val isUnread: Boolean,
    val updatedAt: Long = System.currentTimeMillis()
)
