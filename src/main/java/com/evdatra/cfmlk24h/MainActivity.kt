/*
 * Hosts the app's single Compose screen and connects its callbacks to Google and Zalo sign-in,
 * system settings shortcuts and Play in-app update checks. Both sign-in paths end in signIn, which
 * posts the provider's token to the server off the main thread, saves the returned token and name
 * in AppPrefs, then bumps signInTick. Google results come back through onActivityResult, matched
 * by RC_GOOGLE_SIGN_IN, while Zalo answers through its own callback.
 */
package com.evdatra.cfmlk24h

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.lifecycle.lifecycleScope
import com.evdatra.cfmlk24h.data.AppPrefs
import com.evdatra.cfmlk24h.net.ApiClient
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.zing.zalo.zalosdk.oauth.ZaloSdk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : ComponentActivity() {

    // Bumped after a sign-in, so the screen is composed again from the saved login.
    private val signInTick = mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // True only when the installer is the Play Store package; a null installer or any
        // exception gives false.
        @Suppress("DEPRECATION")
        val fromPlayStore = runCatching { packageManager.getInstallerPackageName(packageName) }
            .getOrNull() == "com.android.vending"
        setContent {
            MaterialTheme {
                // A new signInTick value drops all state composed under this key and builds
                // AppScreen again, so it reads the login fresh.
                key(signInTick.intValue) {
                    AppScreen(
                        onLoginGoogle = ::loginGoogle,
                        onLoginZalo = ::loginZalo,
                        onOpenNotifListenerSettings = {
                            open(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), "Không mở được cài đặt Notification access")
                        },
                        onOpenAppSettings = {
                            open(
                                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")),
                                "Không mở được cài đặt ứng dụng",
                            )
                        },
                        fromPlayStore = fromPlayStore,
                        onCheckUpdateNow = ::checkUpdate,
                    )
                }
            }
        }
        // savedInstanceState is null only on a fresh start, so recreating the activity, as on
        // rotation, does not check again.
        if (savedInstanceState == null && AppPrefs(this).autoCheckUpdate) checkUpdate()
    }

    private fun open(intent: Intent, failMsg: String) {
        try {
            startActivity(intent)
        } catch (_: Throwable) {
            toast(failMsg)
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    private fun checkUpdate() {
        val mgr = AppUpdateManagerFactory.create(this)
        // The query is asynchronous, and the result arrives in one of these two listeners.
        mgr.appUpdateInfo.addOnSuccessListener { info ->
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            ) {
                // The prompt time is saved only when an immediate update is both available and
                // allowed; every other outcome takes the else branch.
                AppPrefs(this).lastUpdatePromptAt = System.currentTimeMillis()
                @Suppress("DEPRECATION")
                mgr.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, this, RC_APP_UPDATE)
            } else {
                toast("Ứng dụng đang là bản mới nhất")
            }
        }.addOnFailureListener {
            toast("Không kiểm tra được cập nhật: ${it.message}")
        }
    }

    private fun loginGoogle() {
        // requestIdToken makes the signed-in account carry an ID token issued for
        // GOOGLE_WEB_CLIENT_ID, which is what gets sent to the server.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(GOOGLE_WEB_CLIENT_ID)
            .requestEmail()
            .build()
        @Suppress("DEPRECATION")
        startActivityForResult(GoogleSignIn.getClient(this, gso).signInIntent, RC_GOOGLE_SIGN_IN)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes, RC_APP_UPDATE among them, are left to the superclass.
        if (requestCode != RC_GOOGLE_SIGN_IN) return
        // getResult throws ApiException on cancel or error; runCatching turns that into null, so
        // both reach the failure toast.
        val idToken = runCatching {
            GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)?.idToken
        }.getOrNull()
        if (idToken.isNullOrBlank()) toast("Đăng nhập Google không thành công")
        else signIn("/api/cfm_login_google.php", JSONObject().put("id_token", idToken))
    }

    private fun loginZalo() {
        ZaloSdk.login(this) { accessToken, error ->
            if (accessToken == null) toast("Đăng nhập Zalo không thành công: $error")
            else signIn("/api/cfm_login_zalo.php", JSONObject().put("access_token", accessToken))
        }
    }

    // Trades the provider's token for the server's session token and saves the login.
    private fun signIn(path: String, body: JSONObject) {
        lifecycleScope.launch {
            // Network errors become an ok=false response carrying the exception message, so one
            // check below handles server and transport failures alike.
            val resp = withContext(Dispatchers.IO) {
                runCatching { ApiClient().postJson(path, body, null) }
                    .getOrElse { JSONObject().put("ok", false).put("error", it.message) }
            }
            val token = resp.optString("token")
            // Both conditions must hold: {"ok":true,"token":""} is rejected, while
            // {"ok":true,"token":"abc"} is saved.
            if (!resp.optBoolean("ok", false) || token.isBlank()) {
                toast("Đăng nhập không thành công: " + resp.optString("error", "unknown"))
                return@launch
            }
            val prefs = AppPrefs(this@MainActivity)
            prefs.jwt = token
            prefs.userName = resp.optString("name")
            // Bumped after the writes, so the rebuilt screen sees the new token and name.
            signInTick.intValue++
        }
    }
}
