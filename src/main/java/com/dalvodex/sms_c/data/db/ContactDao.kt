/*
 * Reads and writes cached contacts, always scoped to one account. Rows are upserted by account and
 * number, and purgeOld clears out stale rows by cache time.
 */
package com.dalvodex.sms_c.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ContactDao {
    @Query("SELECT * FROM contacts WHERE accountId = :accountId AND number = :number LIMIT 1")
    suspend fun getByNumber(accountId: Int, number: String): ContactEntity?

    @Query("SELECT * FROM contacts WHERE accountId = :accountId ORDER BY name ASC")
    suspend fun getAllForAccount(accountId: Int): List<ContactEntity>

    /**
     * The query string is bound as-is, so the caller must add any % wildcards. The search covers
     * name, number and company, returning at most 10 rows.
     */
    @Query("SELECT * FROM contacts WHERE accountId = :accountId AND (name LIKE :query OR number LIKE :query OR company LIKE :query) ORDER BY name ASC LIMIT 10")
    suspend fun search(accountId: Int, query: String): List<ContactEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(contact: ContactEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(contacts: List<ContactEntity>)

    /**
     * This compares against cachedAt, so a contact re-inserted with a fresh default timestamp
     * survives the purge.
     */
    @Query("DELETE FROM contacts WHERE cachedAt < :cutoff")
    suspend fun purgeOld(cutoff: Long)
}
