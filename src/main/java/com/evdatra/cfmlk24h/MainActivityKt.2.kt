package com.evdatra.cfmlk24h

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.evdatra.cfmlk24h.data.AppPrefs
import com.evdatra.cfmlk24h.util.DeviceRegistrar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Saves the allowed bank packages, then reloads the filter-related state from prefs.
private fun setAllowedBankPackages(
    prefs: AppPrefs,
    selectedBankPkgs: androidx.compose.runtime.MutableState<Set<String>>,
    requirePlusAmount: androidx.compose.runtime.MutableState<Boolean>,
    blockPromoNotifs: androidx.compose.runtime.MutableState<Boolean>,
    promoKeywords: androidx.compose.runtime.MutableState<String>,
    newSet: Set<String>,
) {
    prefs.allowedNotifPackages = newSet
    // State is read back from prefs rather than taken from newSet, so the UI shows exactly what
    // prefs hold after the write.
    selectedBankPkgs.value = prefs.allowedNotifPackages
    // The other filter fields are reloaded in the same pass so every filter control matches prefs
    // after a bank selection change.
    requirePlusAmount.value = prefs.requirePlusAmount
    blockPromoNotifs.value = prefs.blockPromoNotifs
    promoKeywords.value = prefs.promoKeywords
}

// ============================================================================
// Resume observer
// ============================================================================
private fun DisposableEffectScope.lifecycleObserverEffect(
    lifecycleOwner: LifecycleOwner,
    nlEnabled: androidx.compose.runtime.MutableState<Boolean>,
    ctx: Context,
    notifPermGranted: androidx.compose.runtime.MutableState<Boolean>,
    prefs: AppPrefs,
    jwt: androidx.compose.runtime.MutableState<String>,
    userName: androidx.compose.runtime.MutableState<String>,
    storeId: androidx.compose.runtime.MutableState<String>,
    regOk: androidx.compose.runtime.MutableState<Boolean>,
    regMsg: androidx.compose.runtime.MutableState<String>,
    regAt: androidx.compose.runtime.MutableState<Long>,
    vip: androidx.compose.runtime.MutableState<String>,
    selectedBankPkgs: androidx.compose.runtime.MutableState<Set<String>>,
    notifFilterMode: androidx.compose.runtime.MutableState<String>,
    autoLearnBankPkgs: androidx.compose.runtime.MutableState<Set<String>>,
    bankKeywords: androidx.compose.runtime.MutableState<String>,
    requirePlusAmount: androidx.compose.runtime.MutableState<Boolean>,
    blockPromoNotifs: androidx.compose.runtime.MutableState<Boolean>,
    promoKeywords: androidx.compose.runtime.MutableState<String>,
    strictChannelWhitelist: androidx.compose.runtime.MutableState<Boolean>,
    strictChannelAllowUnknown: androidx.compose.runtime.MutableState<Boolean>,
    enableTxWithCode: androidx.compose.runtime.MutableState<Boolean>,
    enableTxWithoutCode: androidx.compose.runtime.MutableState<Boolean>,
    pushMode: androidx.compose.runtime.MutableState<String>,
): DisposableEffectResult = run {
    val obs = LifecycleEventObserver { _, ev ->
        if (ev == Lifecycle.Event.ON_RESUME) {
            // Runs on every resume, because the user may have changed listener access,
            // notification permission or other settings outside the app while it was paused.
            refreshAll(nlEnabled,ctx,notifPermGranted,prefs,jwt,userName,storeId,regOk,regMsg,regAt,vip,selectedBankPkgs,notifFilterMode,autoLearnBankPkgs,bankKeywords,requirePlusAmount,blockPromoNotifs,promoKeywords,strictChannelWhitelist,strictChannelAllowUnknown,enableTxWithCode,enableTxWithoutCode,pushMode)
        }
    }
    lifecycleOwner.lifecycle.addObserver(obs)
    // Removing the observer on dispose stops it from outliving the composable and writing to its
    // state after it leaves.
    onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
}

// ============================================================================
// Helpers
// ============================================================================
private fun isIgnoringBatteryOptimizations(ctx: Context): Boolean {
    val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
    // Any failure counts as not exempt, so the exemption request stays on offer.
    return try { pm.isIgnoringBatteryOptimizations(ctx.packageName) } catch (_: Throwable) { false }
}

private fun openIgnoreBatteryOptimizations(ctx: Context) {
    try {
        val i = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            // The request dialog targets the app named by this package URI.
            data = Uri.parse("package:${ctx.packageName}")
            // The context may not be an Activity, so starting from it needs a new task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(i)
    } catch (_: Throwable) {
        // A device with no screen for this request gets a toast instead of a crash.
        Toast.makeText(ctx, "Không mở được bỏ tối ưu pin", Toast.LENGTH_SHORT).show()
    }
}

private fun openInstallTtsData(ctx: Context) {
    try {
        val i = Intent("android.speech.tts.engine.INSTALL_TTS_DATA").apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        ctx.startActivity(i)
    } catch (_: Throwable) {
        Toast.makeText(ctx, "Không mở được cài giọng đọc", Toast.LENGTH_SHORT).show()
    }
}

private fun openTtsSettings(ctx: Context) {
    try {
        // This settings action may have no handler on some devices, which the catch covers.
        val i = Intent("com.android.settings.TTS_SETTINGS").apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        ctx.startActivity(i)
    } catch (_: Throwable) {
        Toast.makeText(ctx, "Không mở được cài đặt TTS", Toast.LENGTH_SHORT).show()
    }
}

// Registers the device off the main thread, then publishes the result on the main thread.
fun kickRegister(scope: CoroutineScope,
    ctx: Context,
    prefs: AppPrefs,
    regOk: androidx.compose.runtime.MutableState<Boolean>,
    regMsg: androidx.compose.runtime.MutableState<String>,
    regAt: androidx.compose.runtime.MutableState<Long>,
    force: Boolean = false,
    toast: Boolean = false,
) {
    scope.launch(Dispatchers.IO) {
        val (ok, msg) = DeviceRegistrar.registerIfNeeded(ctx, force = force)
        // Compose state and Toast are updated on the main thread.
        withContext(Dispatchers.Main) {
            regOk.value = ok
            regMsg.value = msg
            // The timestamp marks when the result arrived, not when the request started.
            regAt.value = System.currentTimeMillis()
            if (toast) Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
        }
    }
}

private fun isNotificationListenerEnabled(ctx: Context): Boolean {
    val pkg = ctx.packageName
    val pkgs = NotificationManagerCompat.getEnabledListenerPackages(ctx)
    if (pkgs.contains(pkg)) return true
    return try {
        // Fallback when the compat list lacks this package; a null setting means no listener is
        // enabled.
        val flat = Settings.Secure.getString(ctx.contentResolver, "enabled_notification_listeners") ?: return false
        flat.contains(pkg)
    } catch (_: Throwable) { false }
}

private fun hasPostNotifPerm(ctx: Context): Boolean {
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions count as
    // granted.
    if (Build.VERSION.SDK_INT < 33) return true
    return ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
}
