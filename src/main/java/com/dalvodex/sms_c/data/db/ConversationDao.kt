/*
 * Keeps one summary row per device and contact number for the conversation list. Room reruns
 * getByDevice whenever the table changes, and the suspend calls serve one-off reads, searches and
 * upserts.
 */
package com.dalvodex.sms_c.data.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ConversationDao {
    /**
     * The LiveData emits again on every write to conversations, newest conversation first.
     */
    @Query("SELECT * FROM conversations WHERE deviceId = :deviceId ORDER BY lastMessageTime DESC")
    fun getByDevice(deviceId: Int): LiveData<List<ConversationEntity>>

    @Query("SELECT * FROM conversations WHERE deviceId = :deviceId AND contactNumber = :number LIMIT 1")
    suspend fun get(deviceId: Int, number: String): ConversationEntity?

    @Query("UPDATE conversations SET isUnread = 0 WHERE deviceId = :deviceId AND contactNumber = :number")
    suspend fun markRead(deviceId: Int, number: String)

    @Query("SELECT * FROM conversations WHERE deviceId = :deviceId")
    suspend fun getByDeviceOnce(deviceId: Int): List<ConversationEntity>

    /**
     * As in ContactDao.search, the caller supplies the wildcards. Without a % the query only
     * matches an exact name or number.
     */
    @Query("SELECT * FROM conversations WHERE deviceId = :deviceId AND (contactName LIKE :query OR contactNumber LIKE :query) ORDER BY lastMessageTime DESC")
    suspend fun searchByName(deviceId: Int, query: String): List<ConversationEntity>

    /**
     * This clears only the summaries for the device; the messages table is left untouched.
     */
    @Query("DELETE FROM conversations WHERE deviceId = :deviceId")
    suspend fun deleteByDevice(deviceId: Int)

    /**
     * REPLACE resolves clashes on the unique (deviceId, contactNumber) index. An incoming row
     * overwrites the old summary, including isUnread.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(conversations: List<ConversationEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(conversation: ConversationEntity)
}
