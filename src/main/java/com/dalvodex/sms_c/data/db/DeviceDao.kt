/*
 * Stores the device list as a whole. insertAll replaces rows by id, and deleteAll empties the
 * table so a full refresh can be written back.
 */
package com.dalvodex.sms_c.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DeviceDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(devices: List<DeviceEntity>)

    @Query("SELECT * FROM devices WHERE id = :id LIMIT 1")
    suspend fun getById(id: Int): DeviceEntity?

    @Query("SELECT * FROM devices")
    suspend fun getAll(): List<DeviceEntity>

    /**
     * Removes every device. Calling insertAll afterwards leaves only the newly supplied devices.
     */
    @Query("DELETE FROM devices")
    suspend fun deleteAll()
}
