/*
 * Cached contact row, unique per account and number. cachedAt defaults to the moment the object is
 * built and is what purgeOld compares against.
 */
package com.dalvodex.sms_c.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "contacts",
    indices = [Index("accountId", "number", unique = true)]
)
data class ContactEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val accountId: Int,
    val number: String,
    val name: String?,
    val company: String?,
    val tags: String?,
    val cachedAt: Long = System.currentTimeMillis()
)
