/*
 * Tests DeviceRegistrar against the stub server. Nothing is sent without login or store. A body is
 * sent once for each store and set of settings unless forced. Refusals and an unreachable server
 * are recorded in AppPrefs.
 */
package com.evdatra.cfmlk24h

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evdatra.cfmlk24h.data.AppPrefs
import com.evdatra.cfmlk24h.util.DeviceRegistrar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DeviceRegistrarTest {
    @get:Rule val stub = StubServerRule()
    private val prefs get() = AppPrefs(appContext)

    @Test fun nothingIsSentWithoutLoginOrStore() {
        assertEquals(false to "Chưa đăng nhập", DeviceRegistrar.registerIfNeeded(appContext, force = true))
        signInAsAn(storeId = 0L)
        assertEquals(false to "Chưa chọn cửa hàng", DeviceRegistrar.registerIfNeeded(appContext, force = true))
        assertTrue(stub.server.devices.isEmpty())
        // Zero shows that no attempt time was even stamped.
        assertEquals(0L, prefs.lastRegAttemptAt)
    }

    @Test fun registersOnceForTheStoreAndSettingsUntilForced() {
        signInAsAn()
        val (ok, msg) = DeviceRegistrar.registerIfNeeded(appContext)
        assertTrue(msg, ok)
        assertEquals(11L, stub.server.devices.getValue(prefs.deviceId).getLong("store_id"))
        assertTrue(prefs.deviceRegOk && prefs.deviceRegStoreId == 11L && prefs.deviceRegMsg == msg)
        assertTrue(prefs.deviceRegAt > 0 && prefs.lastRegAttemptAt > 0)

        // Clearing the server's records makes any resend show up as a new entry.
        stub.server.devices.clear()
        assertEquals(true to msg, DeviceRegistrar.registerIfNeeded(appContext)) // unchanged: not sent
        assertTrue(stub.server.devices.isEmpty())
        prefs.enableTts = true // a changed setting is sent
        // The changed setting changes the body hash, so this call sends.
        assertTrue(DeviceRegistrar.registerIfNeeded(appContext).first)
        assertTrue(stub.server.devices.getValue(prefs.deviceId).getJSONObject("settings").getBoolean("enable_tts"))

        stub.server.devices.clear()
        assertTrue(DeviceRegistrar.registerIfNeeded(appContext, force = true).first)
        assertTrue(stub.server.devices.containsKey(prefs.deviceId))
    }

    @Test fun refusalAndUnreachableServerAreRecorded() {
        signInAsAn(storeId = 21L) // another user's store
        val (ok, msg) = DeviceRegistrar.registerIfNeeded(appContext)
        assertFalse(ok)
        assertEquals("Lỗi đăng ký: HTTP 404 store_not_found", msg)
        assertFalse(prefs.deviceRegOk)
        assertEquals(msg, prefs.deviceRegMsg)
        // Only a success stores the store id, so it stays zero.
        assertEquals(0L, prefs.deviceRegStoreId)

        stub.server.stop()
        val (ok2, msg2) = DeviceRegistrar.registerIfNeeded(appContext)
        assertFalse(ok2)
        // With the server stopped, the thrown failure is reported with no HTTP part.
        assertTrue(msg2, msg2.startsWith("Lỗi đăng ký: exception"))
    }
}
