package com.dalvodex.sms_c.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One row per server message: the unique serverId index makes a REPLACE insert of a message that
 * is already stored overwrite it. MessageDao's SQL names the timestamp column createdAt and the
 * media JSON column mediaAttachments.
 */
@Entity(
    tableName = "messages",
    indices = [Index("serverId", unique = true), Index("deviceId", "contactNumber")]
)
data class MessageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val serverId: String,
    val deviceId: Int,
    val contactNumber: String,
    val sender: String,
    val recipient: String,
    val body: String,
    val type: String,
    val direction: String,
    val status: String,
    @ColumnInfo(name = "createdAt") val timestamp: Long,
    @ColumnInfo(name = "mediaAttachments") val mediaJson: String?,
    val isRcs: Boolean = false,
    val sentByUsername: String? = null
)
