/*
 * Drives the sign-in screen of MainActivity end to end against the local stub server and checks
 * the saved prefs, the on-screen texts, the toasts and the devices the server recorded. Google
 * sign-in is faked by answering the activity's started intent with a built account, and Zalo by a
 * system property that the Zalo stub reads. Each check waits with awaitTrue, because the server
 * and storage answer on other threads.
 */
package com.evdatra.cfmlk24h

import android.app.Activity
import android.content.Intent
import android.util.Base64
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evdatra.cfmlk24h.data.AppPrefs
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.zing.zalo.zalosdk.oauth.ZaloSdk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1400dp")
class SignInTest {
    /**
     * Order 0 runs before the activity rule, so the database and WorkManager are reset and the
     * base-URL property points at the server before MainActivity starts.
     */
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val prefs get() = AppPrefs(appContext)

    /**
     * The Zalo account is a JVM-wide system property, so it is cleared after each test; otherwise
     * a later test would find a Zalo account on the device.
     */
    @After fun noZaloAccount() { System.clearProperty(ZaloSdk.ACCOUNT_PROPERTY) }

    /** Presses "Đăng nhập Google" and hands back what Play services gives for [email], or a cancel. */
    private fun googleSignIn(email: String?) {
        rule.onNodeWithText("Đăng nhập Google").performClick()
        // The click must have started an activity for result with RC_GOOGLE_SIGN_IN; its intent is
        // fed back below as the reply.
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(RC_GOOGLE_SIGN_IN, started.requestCode)
        val data = email?.let {
            // Builds an id token shaped header.payload.signature whose middle part is URL-safe
            // Base64 of {"email": ...}; the stub server decodes only that part, so "h" and "s" are
            // placeholders.
            val payload = Base64.encodeToString("""{"email":"$it"}""".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
            val account = GoogleSignInAccount.zaa("1", "h.$payload.s", it, null, null, null, null, 0L, "1", emptySet())
            Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
        }
        // A null email gives no data and RESULT_CANCELED, which is the user backing out of the
        // account picker.
        shadowOf(rule.activity).receiveResult(started.intent, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
    }

    /**
     * Polls until a node with exactly this text exists, letting Compose settle before each try;
     * assertExists throws while it is missing.
     */
    private fun awaitText(text: String) = awaitTrue(text) {
        rule.waitForIdle()
        runCatching { rule.onNodeWithText(text).assertExists() }.isSuccess
    }

    /**
     * Expects no store list: after Google sign-in the app goes straight to Store ID 11 and
     * registers the device for it.
     */
    @Test fun googleSignInTakesTheOnlyStoreAndRegisters() {
        googleSignIn("an.nguyen@example.com")
        awaitText("Tài khoản: Nguyễn Văn An")
        assertEquals("sess-an-7f3c91", prefs.jwt)
        awaitText("Store ID: 11")
        // The server keys registered devices by the device_id the app sends, so it is looked up by
        // the id saved in prefs.
        awaitTrue("registration") { stub.server.devices[prefs.deviceId]?.getLong("store_id") == 11L }
        awaitText("Thiết bị: Đã đăng ký")
        rule.onNodeWithText("Đã đăng ký thiết bị cho Shop An Quận 1", substring = true).assertExists()
    }

    @Test fun zaloSignInAndStoreChoice() {
        // The Zalo stub returns the token "zalo:84901000002", and the server matches it against
        // each user's zalo_id.
        System.setProperty(ZaloSdk.ACCOUNT_PROPERTY, "84901000002")
        rule.onNodeWithText("Đăng nhập Zalo").performClick()
        awaitText("Tài khoản: Trần Thị Bình")
        awaitText("Bình Mart Hà Nội")
        // The store list may extend below the screen, so the node is scrolled into view before it
        // is clicked.
        rule.onNodeWithText("Bình Mart Đà Nẵng").performScrollTo().performClick()
        awaitText("Store ID: 22")
        assertEquals(22L, prefs.selectedStoreId)
        awaitTrue("registration") { stub.server.devices[prefs.deviceId]?.getLong("store_id") == 22L }
    }

    @Test fun refusedOrCancelledSignInStaysSignedOut() {
        googleSignIn("stranger@example.com")
        // This address matches no user, so the server answers 401 with error "unauthorized", and
        // that code appears in the toast.
        awaitTrue("toast") { ShadowToast.getTextOfLatestToast() == "Đăng nhập không thành công: unauthorized" }
        googleSignIn(null)
        awaitTrue("toast") { ShadowToast.getTextOfLatestToast() == "Đăng nhập Google không thành công" }
        rule.onNodeWithText("Đăng nhập Zalo").performClick() // no Zalo account on this device
        awaitTrue("toast") { ShadowToast.getTextOfLatestToast() == "Đăng nhập Zalo không thành công: no_zalo_account" }
        // None of the three failures may leave a session token, and the Google button must still
        // be showing.
        assertNull(prefs.jwt)
        rule.onNodeWithText("Đăng nhập Google").assertExists()
    }
}
