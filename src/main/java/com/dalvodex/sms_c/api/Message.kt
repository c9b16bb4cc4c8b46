/*
 * An immutable record of one message, which may carry media attachments.
 */
package com.dalvodex.sms_c.api

/**
 * A null mediaItems and an empty list are two distinct cases.
 */
data class Message(
    val serverId: String,
    val sender: String,
    val recipient: String,
    val body: String,
    val type: String,
    val direction: String,
    val status: String,
    val timestamp: Long,
    val mediaItems: List<MediaItem>?,
    val isRcs: Boolean,
    val sentByUsername: String?
)
