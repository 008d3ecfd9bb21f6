/*
 * Calls BankNotificationListener.onNotificationPosted directly and counts new Room rows to see
 * which notifications pass the AppPrefs filters. Each check posts the text under test, then a
 * sentinel with a unique amount from another package. It then waits until the sentinel's row
 * exists and every row's dedupe mark is in the notify gate. That way all background work is
 * finished before rows are counted.
 */
package com.evdatra.cfmlk24h

import android.content.Context
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evdatra.cfmlk24h.bg.BankNotificationListener
import com.evdatra.cfmlk24h.data.AppPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** Which notifications the listener hands to EventProcessor, by the filters in AppPrefs. */
@RunWith(AndroidJUnit4::class)
class NotificationFilterTest {
    private val listener by lazy { Robolectric.buildService(BankNotificationListener::class.java).create().get() }
    private val prefs get() = AppPrefs(appContext)
    private var sent = 0

    @Before fun storeWithoutServer() {
        // Each test starts from an empty database with a signed-in user. Push is off, so rows
        // settle without a server; no server rule runs in this class.
        CfmDbReset.run()
        signInAsAn()
        prefs.pushMode = AppPrefs.PUSH_MODE_OFF
        prefs.showSystemNotification = false // the owner's notice then ends with its dedupe mark, awaited below
    }

    /** Posts [text] and tells whether it became a row; a kept sentinel marks when the listener is done. */
    private fun kept(pkg: String, text: String, channel: String = "tx"): Boolean {
        // The result is true only for exactly two new rows: the tested one and the sentinel.
        val before = rows().size
        listener.onNotificationPosted(posted(pkg, "Vietcombank", text, channel))
        // The sentinel's amount is its count times 10,000; the third call, for example, posts
        // +30.000 VND and waits for a 30000 row. Its title carries a bank keyword, so it passes
        // the default filters.
        listener.onNotificationPosted(posted("vn.sentinel.bank", "Vietcombank", "Sentinel +${++sent}0.000 VND", "tx"))
        // Every row's notice is through, so no work of this test outlives it.
        val gate = appContext.getSharedPreferences("cfm_notify_gate", Context.MODE_PRIVATE)
        awaitTrue("sentinel") { rows().let { r -> r.any { it.amountVnd == sent * 10_000L } && r.all { gate.contains(it.rawHash) } } }
        return rows().size - before == 2
    }

    @Test fun filterModes() {
        // The title matches a bank keyword, but the text has neither VND nor đ, so it fails the
        // money check and the chat app is dropped.
        assertFalse(kept("com.chat.app", "Hẹn gặp lúc 10 giờ +120.000"))
        assertTrue(kept("vn.bidv.app", "TK 01 +120.000 VND")) // auto: a bank's text is learned
        assertTrue(prefs.allowedNotifPackages.contains("vn.bidv.app"))

        prefs.notifFilterMode = AppPrefs.NOTIF_MODE_ALLOWLIST
        // In allowlist mode, a package that was never learned is dropped.
        assertFalse(kept("vn.tcb.app", "TK 01 +130.000 VND"))
        assertTrue(kept("vn.bidv.app", "TK 01 +140.000 VND"))

        prefs.notifFilterMode = AppPrefs.NOTIF_MODE_OPEN
        assertTrue(kept("vn.tcb.app", "TK 01 +150.000 VND"))

        prefs.notifFilterMode = AppPrefs.NOTIF_MODE_AUTO
        prefs.autoLearnBankPackages = false
        assertTrue(kept("vn.acb.app", "TK 01 +160.000 VND"))
        assertFalse(prefs.allowedNotifPackages.contains("vn.acb.app"))
        // The app's own package is dropped before any filter runs.
        assertFalse(kept(appContext.packageName, "TK 01 +170.000 VND"))
    }

    @Test fun channels() {
        prefs.setChannelBlocked("vn.bidv.app", "ads", true)
        assertFalse(kept("vn.bidv.app", "TK 01 +120.000 VND", channel = "ads"))
        // The blocked channel is still recorded as seen.
        assertEquals(listOf("ads"), prefs.getSeenChannels("vn.bidv.app"))

        prefs.strictChannelWhitelist = true
        prefs.setChannelAllowed("vn.sentinel.bank", "tx", true)
        // Strict channels are on and this package has no allowed channel, so
        // strictChannelAllowUnknown decides, and it is still off.
        assertFalse(kept("vn.bidv.app", "TK 01 +130.000 VND"))
        prefs.strictChannelAllowUnknown = true
        assertTrue(kept("vn.bidv.app", "TK 01 +140.000 VND"))
        prefs.setChannelAllowed("vn.bidv.app", "balance", true)
        // Once the package allows one channel, only that channel passes.
        assertFalse(kept("vn.bidv.app", "TK 01 +150.000 VND"))
        assertTrue(kept("vn.bidv.app", "TK 01 +160.000 VND", channel = "balance"))
    }

    @Test fun promotionsAndPlusAmount() {
        // Promo blocking is on by default, and this text contains a promo word.
        assertFalse(kept("vn.bidv.app", "Khuyến mãi: nhận ngay +50.000 VND"))
        prefs.blockPromoNotifs = false
        assertTrue(kept("vn.bidv.app", "Khuyến mãi: nhận ngay +50.000 VND"))
        prefs.requirePlusAmount = true
        // Once requirePlusAmount is on, a text without a plus amount is dropped.
        assertFalse(kept("vn.bidv.app", "So tien 120.000 VND da vao TK"))
        assertTrue(kept("vn.bidv.app", "TK 01 +120.000 VND"))
    }
}
