/*
 * One stored payment event row holding the raw text and its hash, the parsed amount and order
 * code, the store id, timestamps, and a status with an optional server message.
 */
package com.evdatra.cfmlk24h.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "payment_events")
data class PaymentEventEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val source: String,
    val pkg: String?,
    val bankHint: String?,
    val amountVnd: Long,
    val orderCode: String,
    val rawText: String,
    val rawHash: String,
    val happenedAt: Long,
    val storeId: Long,
    val status: String,
    val serverMessage: String?,
    val createdAt: Long
)
