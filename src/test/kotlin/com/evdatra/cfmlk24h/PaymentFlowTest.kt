/*
 * Follows a bank notification from BankNotificationListener into Room, then through the app's
 * WorkManager and ConfirmWorker to the stub server. From there it checks the owner's notice, the
 * speech and the event list on screen. Each test starts signed in with the device registered and
 * posts notifications straight into the listener. It waits until rows settle, then checks the
 * rows, the server's orders and devices, the shown notices and the spoken text. Rows come back
 * newest first.
 */
package com.evdatra.cfmlk24h

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evdatra.cfmlk24h.bg.BankNotificationListener
import com.evdatra.cfmlk24h.data.AppPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

/** From a bank app's notification through the listener, Room and the app's own WorkManager and ConfirmWorker to the server and the owner. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1400dp")
class PaymentFlowTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val bank = "vn.vcb.mobile"
    private val listener by lazy { Robolectric.buildService(BankNotificationListener::class.java).create().get() }
    private val prefs get() = AppPrefs(appContext)

    @Before fun signedInAndRegistered() {
        // Granted so that the app can post its received-money notices, which the tests count.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signInAsAn()
        // Recreating the activity with a signed-in user starts a device registration; the wait
        // below makes every test start registered.
        rule.activityRule.scenario.recreate()
        awaitTrue("registration") { stub.server.devices.isNotEmpty() }
    }

    private fun post(title: String, text: String, pkg: String = bank) = listener.onNotificationPosted(posted(pkg, title, text))
    /**
     * Settled means the expected number of rows with none still QUEUED, so the worker has handled
     * each one.
     */
    private fun awaitRows(n: Int) = awaitTrue("$n settled rows") { rows().size == n && rows().none { it.status == "QUEUED" } }
    /**
     * Counts only notices titled as received money and ignores any other notice the app posts.
     */
    private fun shownNotifications() = shadowOf(appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .allNotifications.filter { it.extras.getString(Notification.EXTRA_TITLE) == "Đã nhận tiền" }

    @Test fun bankNotificationIsConfirmedShownSpokenAndListed() {
        // Speech with three repeats is set before posting, so this payment is spoken with those
        // settings.
        prefs.enableTts = true
        prefs.ttsRepeatCount = 3
        post("Vietcombank", "TK 0123 +500.000 VND luc 10:20 16/12. ND: LK24H-AB12CD")
        awaitRows(1)
        val row = rows().single()
        assertEquals(listOf(500000L, "AB12CD", "confirmed", "confirmed"), listOf(row.amountVnd, row.orderCode, row.status, row.serverMessage))
        // The server has marked the order paid.
        assertTrue(stub.server.orders.first { it.getString("code") == "AB12CD" }.getBoolean("paid"))
        assertTrue(prefs.allowedNotifPackages.contains(bank)) // learned as a bank app
        // The new row is listed on the main screen.
        rule.onNodeWithText("orderCode=AB12CD", substring = true).assertExists()

        awaitTrue("notification") { shownNotifications().isNotEmpty() }
        val shown = shownNotifications().single()
        assertEquals("500.000đ • Mã #AB12CD", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The shadow engine does not report init by itself. Reporting success here flushes
        // Speaker's queue, which speaks the text three times.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(List(3) { "Đã nhận 500 nghìn đồng" }, tts.spokenTextList)

        // The same notification again: stored and sent, but the owner is not told twice.
        post("Vietcombank", "TK 0123 +500.000 VND luc 10:20 16/12. ND: LK24H-AB12CD")
        awaitRows(2)
        // The newer, duplicate row gets already_confirmed from the server.
        assertEquals("already_confirmed", rows().first().serverMessage)
        // The duplicate brings neither a second notice nor more speech.
        assertEquals(1, shownNotifications().size)
        assertEquals(3, tts.spokenTextList.size)

        // A transfer without an order code is recorded too.
        post("Vietcombank", "TK 0123 +120.000 VND luc 11:05 16/12")
        awaitRows(3)
        // A row without a code has an empty code and the server's answer "recorded".
        assertEquals(listOf("", "recorded"), rows().first().let { listOf(it.orderCode, it.serverMessage) })
        awaitTrue("notified") { shownNotifications().size == 2 }
    }

    @Test fun wrongAmountAndForgottenDevice() {
        post("Vietcombank", "TK 0123 +200.000 VND. ND: LK24H-XY98ZT")
        awaitRows(1)
        // The server refused the smaller amount with a 409 that names both amounts. The row still
        // counts as confirmed because this is a final answer.
        assertEquals("HTTP 409 amount_mismatch order=250000 got=200000", rows().single().serverMessage)
        assertEquals("confirmed", rows().single().status)

        stub.server.devices.clear() // the server no longer knows this device
        // The server has forgotten the device, yet the confirmation still ends confirmed and the
        // device is registered again to store 11.
        post("Vietcombank", "TK 0123 +250.000 VND. ND: LK24H-XY98ZT")
        awaitRows(2)
        assertEquals("confirmed", rows().first().serverMessage)
        assertEquals(11L, stub.server.devices.getValue(prefs.deviceId).getLong("store_id"))
        // The owner was told about the mismatched payment too.
        awaitTrue("both notified") { shownNotifications().size == 2 }
    }

    @Test fun pushOffConfirmsWithoutTheServer() {
        prefs.pushMode = AppPrefs.PUSH_MODE_OFF
        post("Vietcombank", "TK 0123 +500.000 VND. ND: LK24H-AB12CD")
        awaitRows(1)
        // With push off, the row is confirmed on the device and the server's order stays unpaid,
        // yet the owner is still notified.
        assertEquals(listOf("confirmed", "push_off"), rows().single().let { listOf(it.status, it.serverMessage) })
        assertFalse(stub.server.orders.first { it.getString("code") == "AB12CD" }.optBoolean("paid"))
        awaitTrue("notification") { shownNotifications().size == 1 }
    }

    @Test fun promotionsAndOtherAppsMakeNoRow() {
        // The promo text from the bank app and the message from the chat app make no row; only the
        // real transfer does.
        post("Vietcombank", "Ưu đãi hoàn tiền +50.000 VND cho chủ thẻ")
        post("Tin nhắn", "Bạn nhận được 2 tin nhắn mới", pkg = "com.chat.app")
        post("Vietcombank", "TK 0123 +120.000 VND luc 11:05 16/12")
        awaitRows(1)
        assertEquals(120000L, rows().single().amountVnd)
        // The chat app failed the checks, so it was not learned as a bank app.
        assertFalse(prefs.allowedNotifPackages.contains("com.chat.app"))
        awaitTrue("notified") { shownNotifications().size == 1 }
    }

    @Test fun filterCardSetsWhatIsTakenAndPushed() {
        // Installs three labelled apps so the filter card has apps to list.
        mapOf(bank to "Vietcombank", "vn.bidv.app" to "BIDV SmartBanking", "com.chat.app" to "Chat").forEach { (pkg, label) ->
            shadowOf(appContext.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            })
        }
        rule.activityRule.scenario.recreate()
        fun control(label: String) = rule.onNode(isToggleable() and hasText(label)).performScrollTo()
        fun shown(label: String) = rule.onAllNodesWithText(label, substring = true).fetchSemanticsNodes().isNotEmpty()
        // At first the card lists the two bank apps but not the chat app; the chat app appears
        // once the bank-only switch is turned off.
        awaitTrue("bank apps") { shown("BIDV SmartBanking") && shown("Vietcombank (") }
        assertFalse(shown("Chat (com.chat.app)"))
        control("Chỉ hiện app ngân hàng").performClick()
        assertTrue(shown("Chat (com.chat.app)"))
        // The search narrows the list to the apps that match.
        rule.onNodeWithText("Tìm app").performScrollTo().performTextInput("bidv")
        assertFalse(shown("Vietcombank (") || shown("Chat ("))
        rule.onNodeWithText("Tìm app").performTextClearance()

        // Sets allowlist mode with only the bank app chosen; the change is then sent with a new
        // registration.
        rule.onNodeWithText("allowlist").performScrollTo().performClick()
        control("Vietcombank ($bank)").performClick()
        assertEquals(AppPrefs.NOTIF_MODE_ALLOWLIST to setOf(bank), prefs.notifFilterMode to prefs.allowedNotifPackages)
        fun sent() = stub.server.devices.getValue(prefs.deviceId).getJSONObject("settings")
        awaitTrue("bank sent") { sent().getJSONArray("allowed_bank_packages").toString() == "[\"$bank\"]" }
        rule.onNodeWithText("order_only").performScrollTo().performClick()
        awaitTrue("push mode sent") { sent().getString("push_mode") == AppPrefs.PUSH_MODE_ORDER_ONLY }

        post("BIDV", "TK 01 +300.000 VND", pkg = "vn.bidv.app") // not chosen: dropped
        post("Vietcombank", "TK 0123 +120.000 VND luc 11:05 16/12")
        awaitRows(1)
        // In order_only mode, the row without a code is closed without contacting the server.
        assertEquals(listOf(bank, "confirmed", "skip_no_order_code"), rows().single().let { listOf(it.pkg, it.status, it.serverMessage) })

        rule.activityRule.scenario.recreate() // kept, and the channel just seen is listed
        rule.onNodeWithText("Chế độ: allowlist").assertExists()
        rule.onNodeWithText("Gửi lên web: order_only").assertExists()
        control("Vietcombank ($bank)").assertIsOn()
        rule.onNodeWithText("$bank: tx").assertExists()
        // Blocking the seen channel drops the next notification on tx, while the other channel
        // still passes.
        control("Chặn").performClick()
        assertTrue(prefs.isChannelBlocked(bank, "tx"))
        listener.onNotificationPosted(posted(bank, "Vietcombank", "TK 0123 +130.000 VND", "tx"))
        listener.onNotificationPosted(posted(bank, "Vietcombank", "TK 0123 +140.000 VND", "other"))
        awaitRows(2)
        // Newest first: only the other channel's payment was added after the earlier one.
        assertEquals(listOf(140000L, 120000L), rows().map { it.amountVnd })
        awaitTrue("notified") { shownNotifications().size == 2 }
    }
}
