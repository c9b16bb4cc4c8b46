/*
 * Message store keyed by device and contact number. Whole threads are offered as LiveData for
 * display and as one-off lists. The class also has bounded newest-first reads, timestamp probes
 * for the newest and oldest pending message, searches, and status and media updates keyed by
 * serverId.
 */
package com.dalvodex.sms_c.data.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MessageDao {
    /**
     * Returns the SQLite row id of the inserted or replacing row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(message: MessageEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(messages: List<MessageEntity>)

    /**
     * Oldest first, so the last element is the newest message. The LiveData re-emits on any change
     * to messages.
     */
    @Query("SELECT * FROM messages WHERE deviceId = :deviceId AND contactNumber = :contactNumber ORDER BY createdAt ASC")
    fun getThread(deviceId: Int, contactNumber: String): LiveData<List<MessageEntity>>

    @Query("SELECT * FROM messages WHERE deviceId = :deviceId AND contactNumber = :contactNumber ORDER BY createdAt ASC")
    suspend fun getThreadOnce(deviceId: Int, contactNumber: String): List<MessageEntity>

    /**
     * Newest first, so the caller must reverse the list for chronological order. With limit 5 and
     * 12 stored messages, it returns messages 12 down to 8.
     */
    @Query("SELECT * FROM messages WHERE deviceId = :deviceId AND contactNumber = :contactNumber ORDER BY createdAt DESC LIMIT :limit")
    suspend fun getLastN(deviceId: Int, contactNumber: String, limit: Int): List<MessageEntity>

    /**
     * Returns null when the thread has no messages.
     */
    @Query("SELECT createdAt FROM messages WHERE deviceId = :deviceId AND contactNumber = :contactNumber ORDER BY createdAt DESC LIMIT 1")
    suspend fun getLastTimestamp(deviceId: Int, contactNumber: String): Long?

    @Query("SELECT createdAt FROM messages WHERE deviceId = :deviceId AND contactNumber = :contactNumber AND status = 'pending' ORDER BY createdAt ASC LIMIT 1")
    suspend fun getOldestPendingTimestamp(deviceId: Int, contactNumber: String): Long?

    @Query("SELECT * FROM messages WHERE deviceId = :deviceId AND contactNumber = :contactNumber ORDER BY createdAt DESC LIMIT 20")
    suspend fun getByContactNumber(deviceId: Int, contactNumber: String): List<MessageEntity>

    /**
     * The query is bound as given, so the caller decides where the wildcards go, unlike
     * searchByBody.
     */
    @Query("SELECT * FROM messages WHERE deviceId = :deviceId AND contactNumber LIKE :query ORDER BY createdAt DESC LIMIT 20")
    suspend fun searchByNumber(deviceId: Int, query: String): List<MessageEntity>

    /**
     * Wraps the query in % on both sides, so "hi" matches any body containing "hi". Results are
     * capped at the newest 10.
     */
    @Query("SELECT * FROM messages WHERE deviceId = :deviceId AND body LIKE '%' || :query || '%' ORDER BY createdAt DESC LIMIT 10")
    suspend fun searchByBody(deviceId: Int, query: String): List<MessageEntity>

    /**
     * This touches only rows whose serverId matches; a message with no matching serverId stays
     * unchanged.
     */
    @Query("UPDATE messages SET status = :status WHERE serverId = :serverId")
    suspend fun updateStatus(serverId: String, status: String)

    /**
     * Overwrites the stored media JSON string as a whole; it does not merge with what is already
     * there.
     */
    @Query("UPDATE messages SET mediaAttachments = :mediaJson WHERE serverId = :serverId")
    suspend fun updateMedia(serverId: String, mediaJson: String)

    /**
     * LIMIT 1 returns a single row even if several share the serverId.
     */
    @Query("SELECT * FROM messages WHERE serverId = :serverId LIMIT 1")
    suspend fun getByServerId(serverId: String): MessageEntity?

    @Query("DELETE FROM messages WHERE deviceId = :deviceId AND contactNumber = :contactNumber")
    suspend fun deleteThread(deviceId: Int, contactNumber: String)

    /**
     * The cutoff applies across all devices and threads. Conversation summaries that point at
     * removed messages are left as they are.
     */
    @Query("DELETE FROM messages WHERE createdAt < :cutoff")
    suspend fun purgeOld(cutoff: Long)
}
