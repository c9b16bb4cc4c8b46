/*
 * Device row whose id comes from the caller and is never generated. Battery, charging, model,
 * manufacturer, version and last-seen may each be null.
 */
package com.dalvodex.sms_c.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "devices")
data class DeviceEntity(
    @PrimaryKey val id: Int,
    val name: String,
    val status: String,
    val countryPrefix: String,
    val batteryLevel: Int?,
    val charging: Boolean?,
    val deviceModel: String?,
    val manufacturer: String?,
    val appVersion: String?,
    val lastSeen: Long?
)
