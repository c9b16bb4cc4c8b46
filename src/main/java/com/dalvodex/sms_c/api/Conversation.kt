/*
 * Sums up one contact's thread: the latest message, its time, direction and status, and an unread
 * flag.
 */
package com.dalvodex.sms_c.api

data class Conversation(
    val contactNumber: String,
    val contactName: String?,
    val lastMessage: String?,
    val lastMessageTime: Long,
    val lastDirection: String,
    val lastStatus: String?,
    val isUnread: Boolean,
)
