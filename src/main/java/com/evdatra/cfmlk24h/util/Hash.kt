package com.evdatra.cfmlk24h.util

import java.security.MessageDigest

object Hash {
    /** Lowercase hex SHA-256 of the UTF-8 text. */
    fun sha256Hex(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
