/*
 * A store with an id and a name, whose bank and QR fields default to null.
 */
package com.evdatra.cfmlk24h.data

data class StoreItem(
    val id: Long,
    val name: String,
    val bankName: String? = null,
    val accountNo: String? = null,
    val accountName: String? = null,
    val qrAddInfo: String? = null
)
