/*
 * Reads and writes payment_events rows. insert returns the new row id, updateStatus changes one
 * row's status and message by id, observeRecent streams rows newest first, and listPending returns
 * the oldest QUEUED or ERROR rows.
 */
package com.evdatra.cfmlk24h.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PaymentEventDao {
    /**
     * A row whose id already exists is overwritten, while id 0 makes Room generate a new id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(e: PaymentEventEntity): Long

    @Query("UPDATE payment_events SET status=:status, serverMessage=:msg WHERE id=:id")
    suspend fun updateStatus(id: Long, status: String, msg: String?)

    @Query("SELECT * FROM payment_events ORDER BY happenedAt DESC LIMIT :limit")
    fun observeRecent(limit: Int = 50): Flow<List<PaymentEventEntity>>

    @Query("SELECT * FROM payment_events WHERE status IN ('QUEUED','ERROR') ORDER BY happenedAt ASC LIMIT :limit")
    suspend fun listPending(limit: Int = 20): List<PaymentEventEntity>
}
