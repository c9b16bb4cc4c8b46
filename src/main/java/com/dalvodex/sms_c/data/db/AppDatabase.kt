/*
 * Room database that stores messages, conversations, contacts and devices in one file, with one
 * DAO accessor per table. Callers reach it only through getInstance, so the whole process shares a
 * single database object.
 */
package com.dalvodex.sms_c.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [MessageEntity::class, ConversationEntity::class, ContactEntity::class, DeviceEntity::class],
    version = 4,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun messageDao(): MessageDao
    abstract fun conversationDao(): ConversationDao
    abstract fun contactDao(): ContactDao
    abstract fun deviceDao(): DeviceDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            // INSTANCE is read once without a lock, then checked again inside the lock. Two
            // threads racing on first use therefore build only one database. @Volatile makes the
            // finished instance visible to other threads.
            return INSTANCE ?: synchronized(this) {
                // With no migrations supplied, a change from version 4 makes Room drop and
                // recreate every table, so all cached rows are lost.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "sms_c_database"
                ).fallbackToDestructiveMigration().build().also { INSTANCE = it }
            }
        }
    }
}
