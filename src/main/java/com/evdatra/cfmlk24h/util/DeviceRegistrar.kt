/*
 * Sends the device, its store and its filter and speech settings to the server's device-register
 * endpoint and records the result in AppPrefs. registerIfNeeded builds the body with registerBody
 * and hashes it with Hash.sha256Hex. It compares that hash and the store id with the stored ones
 * to decide whether a request is due; ApiClient.postJson sends it. The store id and hash are
 * written only after a success, so a later failure or a changed setting makes the next call send
 * again.
 */
package com.evdatra.cfmlk24h.util

import android.content.Context
import com.evdatra.cfmlk24h.data.AppPrefs
import com.evdatra.cfmlk24h.net.ApiClient
import org.json.JSONArray
import org.json.JSONObject

/** Binds this device to the selected store on the shop's server and keeps the result in AppPrefs. */
object DeviceRegistrar {

    /**
     * Without a login or a selected store nothing is sent. Unless forced, a device already bound to
     * the selected store with the very same body is not registered again. Every attempt is recorded
     * in prefs.
     */
    fun registerIfNeeded(ctx: Context, force: Boolean = false): Pair<Boolean, String> {
        val prefs = AppPrefs(ctx)
        val jwt = prefs.jwt
        if (jwt.isNullOrBlank()) return false to "Chưa đăng nhập"
        val storeId = prefs.selectedStoreId
        // A store id of zero or less counts as no store selected.
        if (storeId <= 0L) return false to "Chưa chọn cửa hàng"
        val body = registerBody(prefs, storeId)
        // A change to any setting in the body changes this hash, so the next call sends again even
        // for the same store.
        val bodyHash = Hash.sha256Hex(body.toString())
        if (!force && prefs.deviceRegOk && prefs.deviceRegStoreId == storeId && prefs.deviceRegBodyHash == bodyHash) {
            return true to (prefs.deviceRegMsg ?: "")
        }

        // Set only after the early returns, so a call refused for lack of login or store leaves
        // this value untouched.
        prefs.lastRegAttemptAt = System.currentTimeMillis()
        // A thrown I/O failure becomes an ok=false answer without an http code. The message is
        // then "Lỗi đăng ký: exception: ..." with no HTTP part.
        val resp = try {
            ApiClient().postJson("/api/cfm_device_register.php", body, jwt)
        } catch (ex: Throwable) {
            JSONObject().put("ok", false).put("error", "exception: ${ex.message}")
        }
        val ok = resp.optBoolean("ok", false)
        val http = resp.optInt("http", 0)
        // On a refusal the status code goes before the error. For example, a 404 with error
        // store_not_found gives "Lỗi đăng ký: HTTP 404 store_not_found".
        val msg = if (ok) resp.optString("message", "Đã đăng ký thiết bị")
        else "Lỗi đăng ký: " + (if (http > 0) "HTTP $http " else "") + resp.optString("error", "device_register_failed")
        prefs.deviceRegOk = ok
        prefs.deviceRegMsg = msg
        prefs.deviceRegAt = System.currentTimeMillis()
        // After a failure the last good store id and hash stay in place, but deviceRegOk is false,
        // so the skip check at the top cannot match.
        if (ok) {
            prefs.deviceRegStoreId = storeId
            prefs.deviceRegBodyHash = bodyHash
        }
        return ok to msg
    }

    /** The registration body; ConfirmWorker's re-register sends the same. */
    fun registerBody(prefs: AppPrefs, storeId: Long): JSONObject = JSONObject().apply {
        put("device_id", prefs.deviceId)
        put("device_name", prefs.deviceName())
        put("os_version", prefs.osVersion())
        put("app_version", "23")
        put("store_id", storeId)
        put("banks_config_json", JSONObject().apply {
            put("enable_notif", prefs.enableNotif)
            put("enable_tts", prefs.enableTts)
            put("tts_repeat", prefs.ttsRepeatCount)
            put("show_system_notif", prefs.showSystemNotification)
            put("bank_keywords", prefs.bankKeywords)
            put("require_prefix", prefs.requirePrefix)
            put("enable_tx_with_code", prefs.enableTransfersWithOrderCode)
            put("enable_tx_without_code", prefs.enableTransfersWithoutOrderCode)
            put("push_mode", prefs.pushMode)
            put("allowed_bank_packages", JSONArray(prefs.allowedNotifPackages.toList()))
            put("require_plus_amount", prefs.requirePlusAmount)
            put("block_promo_notifs", prefs.blockPromoNotifs)
            put("promo_keywords", prefs.promoKeywords)
            put("strict_channel_whitelist", prefs.strictChannelWhitelist)
            put("strict_channel_allow_unknown", prefs.strictChannelAllowUnknown)
        })
    }
}
