/*
 * Room database holding only the payment_events table. Callers fetch one process-wide instance
 * through get, which builds it once, and then ask it for the DAO.
 */
package com.evdatra.cfmlk24h.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [PaymentEventEntity::class], version = 1, exportSchema = false)
abstract class CfmDb : RoomDatabase() {
    abstract fun paymentEventDao(): PaymentEventDao

    companion object {
        @Volatile private var INSTANCE: CfmDb? = null
        fun get(ctx: Context): CfmDb =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(ctx.applicationContext, CfmDb::class.java, "cfm.db")
                    .fallbackToDestructiveMigration()
                    .build().also { INSTANCE = it }
            }
    }
}
