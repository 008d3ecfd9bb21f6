/*
 * Drives MainActivity with Compose test APIs and Robolectric shadows. It covers the buttons that
 * open system screens, the VIP switch and its foreground service, the update check and the
 * notification-reading switch. It also covers settings that are saved and sent with the next
 * device registration.
 */
package com.evdatra.cfmlk24h

import android.app.Notification
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evdatra.cfmlk24h.bg.VipForegroundService
import com.evdatra.cfmlk24h.data.AppPrefs
import com.evdatra.cfmlk24h.util.Notifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1400dp")
class MainScreenTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The application's shadow records started and stopped services, and it can make activity
     * starts with no matching activity fail.
     */
    private val app get() = shadowOf(rule.activity.application)
    // The screen's switches, in order: auto update, VIP, reading notifications, speech, system notification.
    private fun switchOf(label: String) = rule.onAllNodes(isToggleable())[
        listOf("Tự kiểm tra cập nhật", "VIP chạy nền", "Bật đọc thông báo", "Bật đọc thành tiếng", "Hiện thông báo hệ thống").indexOf(label)
    ]
    private fun clickAndTakeStarted(text: String, index: Int = 0): Intent {
        rule.onAllNodesWithText(text)[index].performClick()
        rule.waitForIdle()
        // Takes the oldest started intent not yet taken, so each call must match exactly one
        // activity start.
        return shadowOf(rule.activity).nextStartedActivity
    }

    @Test fun systemScreensAreStarted() {
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, clickAndTakeStarted("Mở cài đặt").action)
        // Two buttons carry this label and both open the listener settings; index 1 is the second
        // button.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, clickAndTakeStarted("Mở cài đặt", 1).action)
        val details = clickAndTakeStarted("Cài đặt ứng dụng")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:com.evdatra.cfmlk24h", details.dataString)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, clickAndTakeStarted("Mở").action)
        assertEquals("android.speech.tts.engine.INSTALL_TTS_DATA", clickAndTakeStarted("Cài dữ liệu TTS").action)
        assertEquals("com.android.settings.TTS_SETTINGS", clickAndTakeStarted("Cài đặt TTS").action)

        // A device where no screen answers: the user is told instead.
        app.checkActivities(true)
        rule.onNodeWithText("Cài dữ liệu TTS").performClick()
        assertEquals("Không mở được cài giọng đọc", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("Cài đặt ứng dụng").performClick()
        assertEquals("Không mở được cài đặt ứng dụng", ShadowToast.getTextOfLatestToast())
    }

    @Test fun vipSwitchRunsTheForegroundService() {
        // The click only records the start intent; Robolectric does not run the service by itself.
        switchOf("VIP chạy nền").performClick()
        rule.waitForIdle()
        val started = app.nextStartedService
        assertEquals(VipForegroundService::class.java.name, started.component!!.className)
        // The system creates the service from the started intent.
        val svc = Robolectric.buildService(VipForegroundService::class.java, started).create().startCommand(0, 1)
        // onCreate set the service's shared running state, and the status text recomposes from it.
        rule.onNodeWithText("Trạng thái VIP: Đang chạy").assertExists()
        val n: Notification = shadowOf(svc.get()).lastForegroundNotification
        assertEquals(Notifier.CHANNEL_VIP_ID, n.channelId)
        // The switch's choice is saved as well as acted on.
        assertTrue(AppPrefs(appContext).vipBackground)

        switchOf("VIP chạy nền").performClick()
        rule.waitForIdle()
        assertEquals(VipForegroundService::class.java.name, app.nextStoppedService.component!!.className)
        // Destroying the service is what turns the state off; the stop request alone does not.
        svc.destroy()
        rule.onNodeWithText("Trạng thái VIP: Tắt").assertExists()
    }

    @Test fun updateCheckTellsTheUser() {
        ShadowToast.reset()
        // The test expects the update check to fail here and waits for the toast that reports it.
        rule.onNodeWithText("Kiểm tra").performClick()
        awaitTrue("toast") { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Không kiểm tra được cập nhật"))
        rule.onNodeWithText("Lưu ý: In-app update chỉ hoạt động khi bạn cài ứng dụng từ CH Play.").assertExists()
    }

    @Test fun readingNotificationsNeedsListenerAccess() {
        switchOf("Bật đọc thông báo").performClick() // off
        switchOf("Bật đọc thông báo").performClick() // on again: refused
        rule.waitForIdle()
        // Without listener access granted, turning the switch on is refused with a toast and the
        // listener settings screen is opened.
        assertEquals("Bạn cần bật Notification access để đọc thông báo ngân hàng", ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)
        // The refused switch leaves the preference off.
        assertFalse(AppPrefs(appContext).enableNotif)
    }

    @Test fun settingsAreSavedKeptAndSentWithTheNextRegistration() {
        signInAsAn()
        // Recreating the activity with a signed-in user starts a registration, which the next line
        // waits for.
        rule.activityRule.scenario.recreate()
        awaitTrue("registration") { stub.server.devices.isNotEmpty() }
        val prefs = AppPrefs(appContext)
        fun sent() = stub.server.devices[prefs.deviceId]?.getJSONObject("settings")
        // Each change reaches the server with the registration that it starts.
        switchOf("Bật đọc thành tiếng").performClick()
        awaitTrue("speech sent") { sent()?.optBoolean("enable_tts") == true }
        switchOf("Hiện thông báo hệ thống").performClick()
        awaitTrue("system notification sent") { sent()?.optBoolean("show_system_notif") == false }
        // Taps the repeat choice labelled 4.
        rule.onNodeWithText("4").performClick()
        awaitTrue("repeat sent") { sent()?.optInt("tts_repeat") == 4 }
        assertTrue(prefs.enableTts && !prefs.showSystemNotification && prefs.ttsRepeatCount == 4)

        // After recreation the switch can only be on if it was read back from the saved
        // preference.
        rule.activityRule.scenario.recreate()
        switchOf("Bật đọc thành tiếng").assertIsOn()
    }
}
