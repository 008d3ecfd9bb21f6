/*
 * Checks and adds notification source package names against the allowed list kept in AppPrefs,
 * trimming and lowercasing each name so that lookups match stored entries.
 */
package com.evdatra.cfmlk24h.util

import android.content.Context
import com.evdatra.cfmlk24h.data.AppPrefs

object SourceTrust {

    fun isTrustedNotifPackage(ctx: Context, pkg: String?): Boolean {
        // Null or blank input returns false without reading preferences.
        if (pkg.isNullOrBlank()) return false
        val prefs = AppPrefs(ctx)
        return prefs.allowedNotifPackages.contains(pkg.trim().lowercase())
    }

    fun addTrustedNotifPackage(ctx: Context, pkg: String) {
        val prefs = AppPrefs(ctx)
        val n = pkg.trim().lowercase()
        if (n.isBlank()) return
        prefs.addAllowedNotifPackage(n)
    }

    @Deprecated("SMS removed")
    fun isTrustedSmsSender(ctx: Context, sender: String?): Boolean = false

    @Deprecated("SMS removed")
    fun addTrustedSmsSender(ctx: Context, sender: String) {}
}
