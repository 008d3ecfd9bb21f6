/*
 * Sends locally stored payment events to the server as order-payment confirmations, running as a
 * background WorkManager job on the IO dispatcher. Each run reads the saved JWT, store and push
 * mode, fetches one pending batch from the Room DAO, and posts each event in turn. Every event
 * ends with a status written back through updateStatus, and most outcomes also raise a
 * notification. A device-registration error triggers one re-registration and one repeated post.
 * The run returns retry if any event hit a server-side or thrown failure, otherwise success.
 */
package com.evdatra.cfmlk24h.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.evdatra.cfmlk24h.data.AppPrefs
import com.evdatra.cfmlk24h.data.db.CfmDb
import com.evdatra.cfmlk24h.net.ApiClient
import com.evdatra.cfmlk24h.util.DeviceRegistrar
import com.evdatra.cfmlk24h.util.Notifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ConfirmWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

  override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
    val ctx = applicationContext
    val prefs = AppPrefs(ctx)
    val jwt = prefs.jwt
    // Without a token or a selected store, the run succeeds without touching any event, so nothing
    // is rescheduled.
    if (jwt.isNullOrBlank()) return@withContext Result.success()
    if (prefs.selectedStoreId <= 0) return@withContext Result.success()

    val dao = CfmDb.get(ctx).paymentEventDao()
    val batch = dao.listPending(20)
    if (batch.isEmpty()) return@withContext Result.success()

    val api = ApiClient()
    // Set by any event that failed in a retriable way, so one bad event makes the whole run return
    // retry.
    var anyRetry = false
    // Created per run because SimpleDateFormat is not thread-safe; it formats in the device's
    // default time zone.
    val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    for (e in batch) {
  try {
    val mode = prefs.pushMode
    val isOrderCode = e.orderCode.isNotBlank()
    // Any mode other than "off" or "order_only", including null, allows the post.
    val allow = when(mode) {
      "off" -> false
      "order_only" -> isOrderCode
      else -> true
    }

    if (!allow) {
      // Skipped events are still marked confirmed, with the reason stored, so they are not picked
      // up as pending again.
      dao.updateStatus(e.id, "confirmed", if(mode=="off") "push_off" else if(mode=="order_only") "skip_no_order_code" else "skip")
      Notifier.notifyConfirmed(ctx, e.amountVnd, e.orderCode, e.rawHash)
      continue
    }

    val body = JSONObject().apply {
      put("device_id", prefs.deviceId)
      put("store_id", e.storeId)
      put("order_code", e.orderCode)
      put("amount_vnd", e.amountVnd)
      put("raw_text", e.rawText)
      put("source", e.source)
      // bank_hint is left out entirely when null or blank, rather than sent empty.
      if (!e.bankHint.isNullOrBlank()) put("bank_hint", e.bankHint)
      put("raw_hash", e.rawHash)
      put("happened_at", fmt.format(Date(e.happenedAt)))
    }

    val resp = api.postJson("/api/cfm_confirm_order_payment.php", body, jwt)
    if (resp.optBoolean("ok", false)) {
      // The server status, or "confirmed" if absent, plus any notify counters, becomes the stored
      // message.
      val st = resp.optString("status", "confirmed")
      dao.updateStatus(e.id, "confirmed", st + formatNotifyStats(resp))
      val display = resp.optString("order_code_display", "")
      Notifier.notifyConfirmed(ctx, e.amountVnd, if (display.isNotBlank()) display else e.orderCode, e.rawHash)
      continue
    }

    // A missing http field gives 0, which makes formatErr drop the "HTTP" prefix.
    val http = resp.optInt("http", 0)
    val errCode = resp.optString("error", "unknown")

    // These errors are treated as final: the event is closed as confirmed with the error text and
    // never retried.
    if (errCode == "order_not_found" || errCode == "amount_mismatch") {
      dao.updateStatus(e.id, "confirmed", formatErr(http, errCode, resp))
      Notifier.notifyConfirmed(ctx, e.amountVnd, e.orderCode, e.rawHash)
      continue
    }

    // Device not registered: auto re-register then retry confirm once.
    if (errCode == "device_not_registered" || errCode == "device_store_mismatch") {
      // The repeated post reuses the same body after registration succeeds.
      val reg = DeviceRegistrar.registerBody(prefs, e.storeId)
      val regResp = api.postJson("/api/cfm_device_register.php", reg, jwt)
      if (regResp.optBoolean("ok", false)) {
        val retryResp = api.postJson("/api/cfm_confirm_order_payment.php", body, jwt)
        if (retryResp.optBoolean("ok", false)) {
          val st = retryResp.optString("status", "confirmed")
          dao.updateStatus(e.id, "confirmed", st + formatNotifyStats(retryResp))
          Notifier.notifyConfirmed(ctx, e.amountVnd, e.orderCode, e.rawHash)
          continue
        }
        val r2 = retryResp.optInt("http", 0)
        val e2 = retryResp.optString("error", "unknown")
        dao.updateStatus(e.id, "ERROR", formatErr(r2, e2, retryResp))
        // Only a 5xx response or server_error makes the worker retry. Other errors stay as
        // "ERROR".
        if (r2 >= 500 || e2 == "server_error") anyRetry = true
        continue
      } else {
        val r2 = regResp.optInt("http", 0)
        val e2 = regResp.optString("error", "device_register_failed")
        dao.updateStatus(e.id, "ERROR", formatErr(r2, e2, regResp))
        if (r2 >= 500 || e2 == "server_error") anyRetry = true
        continue
      }
    }

    dao.updateStatus(e.id, "ERROR", formatErr(http, errCode, resp))
    // Any other error stays as ERROR and schedules a retry only if it is a 5xx response or
    // server_error.
    if (http >= 500 || errCode == "server_error") anyRetry = true

  } catch (ex: Throwable) {
    dao.updateStatus(e.id, "ERROR", "exception: ${ex.message}")
    // Any thrown error counts as retriable.
    anyRetry = true
  }
    }

    return@withContext if (anyRetry) Result.retry() else Result.success()
  }

  /**
   * For example, http 409, amount_mismatch, order 50000 and got 45000 give "HTTP 409
   * amount_mismatch order=50000 got=45000".
   */
  private fun formatErr(http: Int, err: String, obj: JSONObject): String {
    val prefix = if (http > 0) "HTTP $http " else ""
    return if (err == "amount_mismatch") {
      val orderAmt = obj.optLong("order_amount_vnd", 0)
      val got = obj.optLong("got_amount_vnd", 0)
      prefix + err + " order=" + orderAmt + " got=" + got
    } else if (err == "device_not_registered") {
      prefix + err + " (hãy đăng ký thiết bị)"
    } else prefix + err
  }

  /**
   * Returns "" when every counter is zero or missing; otherwise the text starts with a space so it
   * can be appended to the status, e.g. " notify=2 created=2 push=1 dup=0 fail=0".
   */
  private fun formatNotifyStats(obj: JSONObject): String {
    val notifyCount = obj.optInt("notify_count", 0)
    val createdCount = obj.optInt("notify_created_count", 0)
    val pushSentCount = obj.optInt("notify_push_sent_count", 0)
    val duplicateCount = obj.optInt("notify_duplicate_count", 0)
    val failedCount = obj.optInt("notify_failed_count", 0)
    if (notifyCount <= 0 && createdCount <= 0 && pushSentCount <= 0 && duplicateCount <= 0 && failedCount <= 0) return ""
    return " notify=$notifyCount created=$createdCount push=$pushSentCount dup=$duplicateCount fail=$failedCount"
  }
}
