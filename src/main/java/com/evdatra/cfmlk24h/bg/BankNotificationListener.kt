/*
 * Filters notifications posted on the device and passes each accepted one to
 * EventProcessor.ingestRaw, as its title and body joined by a newline, with its post time and
 * package. onNotificationPosted drops the app's own notifications and empty ones. accepts then
 * applies its checks in this order: channel block, strict channel whitelist, filter mode, promo
 * keywords and the plus-amount rule. Each call reads a new AppPrefs.
 */
package com.evdatra.cfmlk24h.bg

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.evdatra.cfmlk24h.data.AppPrefs
import com.evdatra.cfmlk24h.parse.BankMessageParser
import com.evdatra.cfmlk24h.util.SourceTrust
import com.evdatra.cfmlk24h.worker.EventProcessor

/** Reads posted notifications and hands those of bank apps that pass the filters in AppPrefs on. */
class BankNotificationListener : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // Lowercased so that package comparisons here and in AppPrefs and SourceTrust all see one
        // spelling; a null package ends the call.
        val pkg = sbn.packageName?.trim()?.lowercase() ?: return
        // Without this, the app's own notices, such as its received-money notice, would come back
        // in as new payments.
        if (pkg == packageName.lowercase()) return
        val extras = sbn.notification?.extras ?: return
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        // The expanded text comes first because it holds the full message when the short text is
        // cut off.
        val body = (extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
            ?: extras.getCharSequence(Notification.EXTRA_TEXT))?.toString().orEmpty()
        val text = listOf(title, body).filter { it.isNotBlank() }.joinToString("\n")
        if (text.isBlank()) return
        if (accepts(pkg, sbn.notification.channelId, text)) {
            EventProcessor.ingestRaw(this, "notification", text, sbn.postTime, pkg)
        }
    }

    private fun accepts(pkg: String, channelId: String?, text: String): Boolean {
        val prefs = AppPrefs(this)
        // Recorded before any check, so a blocked channel still appears among the package's seen
        // channels.
        prefs.recordSeenChannel(pkg, channelId)
        if (prefs.isChannelBlocked(pkg, channelId)) return false
        if (prefs.strictChannelWhitelist) {
            // A package with no allowed channel yet passes only when strictChannelAllowUnknown is
            // set. Once any channel is allowed, only those channels pass.
            val allowed = if (prefs.getAllowedChannels(pkg).isEmpty()) prefs.strictChannelAllowUnknown
            else prefs.isChannelAllowed(pkg, channelId)
            if (!allowed) return false
        }

        val trusted = SourceTrust.isTrustedNotifPackage(this, pkg)
        // Open mode takes every package and allowlist mode takes only trusted ones. Any other mode
        // also takes an untrusted package whose text has a bank keyword and looks like money, and
        // learns that package if auto-learning is on. The right side of || runs only for untrusted
        // packages, so a trusted package is never added again.
        val passes = when (prefs.notifFilterMode) {
            AppPrefs.NOTIF_MODE_OPEN -> true
            AppPrefs.NOTIF_MODE_ALLOWLIST -> trusted
            else -> trusted || (BankMessageParser.containsAnyBankKeyword(text, prefs.bankKeywords) &&
                BankMessageParser.looksLikeMoneyNotification(text)).also { bank ->
                if (bank && prefs.autoLearnBankPackages) SourceTrust.addTrustedNotifPackage(this, pkg)
            }
        }
        if (!passes) return false

        val lower = text.lowercase()
        // Promo keywords are matched against the lowercased text; one match anywhere drops the
        // notification.
        if (prefs.blockPromoNotifs && prefs.promoKeywordList().any { lower.contains(it) }) return false
        if (prefs.requirePlusAmount && BankMessageParser.extractIncomingPlusAmountVnd(text) == null) return false
        return true
    }
}
