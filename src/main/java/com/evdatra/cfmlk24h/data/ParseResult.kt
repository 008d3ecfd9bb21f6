/*
 * Bundles an optional bank hint, an amount in VND and an order code.
 */
package com.evdatra.cfmlk24h.data

data class ParseResult(
    val bankHint: String?,
    val amountVnd: Long,
    val orderCode: String
)
