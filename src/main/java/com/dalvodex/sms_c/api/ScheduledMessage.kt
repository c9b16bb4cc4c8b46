/*
 * An immutable record of a message scheduled for one device and recipient.
 */
package com.dalvodex.sms_c.api

/**
 * scheduledFor is kept as an unparsed String.
 */
data class ScheduledMessage(
    val id: Int,
    val deviceId: Int,
    val deviceName: String,
    val recipient: String,
    val contactName: String?,
    val body: String?,
    val scheduledFor: String,
    val type: String,
    val scheduledBy: String?
)
