/*
 * A device record with id, name, status and country prefix; its battery, hardware and last-seen
 * fields may be null.
 */
package com.dalvodex.sms_c.api

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Device(
    val id: Int,
    val name: String,
    val status: String,
    val countryPrefix: String,
    val batteryLevel: Int?,
    val charging: Boolean?,
    val deviceModel: String?,
    val manufacturer: String?,
    val appVersion: String?,
    val lastSeen: Long?,
) : Parcelable
