/*
 * Turns a raw bank notification text into a stored payment event and decides whether it is sent on
 * for confirmation. ingestRaw filters by store, source and user settings, parses the text with
 * BankMessageParser and builds a SHA-256 key for deduplication. On an IO coroutine it then inserts
 * a QUEUED row. Depending on the push mode it either enqueues a unique ConfirmWorker run or marks
 * the row confirmed at once and shows a local notification.
 */
package com.evdatra.cfmlk24h.worker

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.evdatra.cfmlk24h.data.AppPrefs
import com.evdatra.cfmlk24h.data.ParseResult
import com.evdatra.cfmlk24h.data.db.CfmDb
import com.evdatra.cfmlk24h.data.db.PaymentEventEntity
import com.evdatra.cfmlk24h.parse.BankMessageParser
import com.evdatra.cfmlk24h.util.Hash
import com.evdatra.cfmlk24h.util.Notifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object EventProcessor {

    /**
     * Normalises message text so that repeated deliveries of one transfer give the same string:
     * line breaks are unified, lines are trimmed and blank ones dropped, balance lines are
     * removed, clock times and dates are blanked, whitespace is collapsed and the result is capped
     * at 400 characters.
     */
    private fun stableFingerprint(rawText: String): String {
        // Replacing \r with \n turns \r\n into an empty line, which the blank filter then removes.
        val lines = rawText
            .replace("\r", "\n")
            .split("\n")
            .map { it.trim() }
            .filter { it.isNotBlank() }

        // Drop volatile lines (balance/current balance) so the fingerprint stays stable.
        val volatileKeywordRegex =
            Regex("""(?i)\b(so\s*du|sodu|balance|available|du\s*cuoi|current\s*balance)\b""")
        val stableLines = lines.filterNot { volatileKeywordRegex.containsMatchIn(it) }

        var out = stableLines.joinToString(" ")
        // For example, "Received 50,000 at 10:30:15 on 01/02/24" ends as "Received 50,000 at on"
        // after this line and the next two, so the send time does not change the fingerprint.
        out = out.replace(Regex("""\b\d{1,2}:\d{2}(:\d{2})?\b"""), " ")
        out = out.replace(Regex("""\b\d{1,2}[/-]\d{1,2}[/-]\d{2,4}\b"""), " ")
        out = out.replace(Regex("""\s+"""), " ").trim()
        // Texts that differ only after the 400th character give the same fingerprint.
        if (out.length > 400) out = out.substring(0, 400)
        return out
    }

    /**
     * Returns with no effect when the store is unset, the source is not "notification",
     * notifications are disabled, parsing fails or the order-code category is disabled. The
     * database work runs asynchronously, so the call returns before the row is written.
     */
    fun ingestRaw(
        context: Context,
        source: String,
        rawText: String,
        happenedAtMillis: Long? = null,
        pkg: String? = null
    ) {
        val app = context.applicationContext
        val prefs = AppPrefs(app)

        val storeId = prefs.selectedStoreId
        // A store id of zero or below means no store is selected, so nothing is stored.
        if (storeId <= 0) return

        // Chỉ xử lý sự kiện từ NotificationListener.
        if (source != "notification") return

        if (!prefs.enableNotif) return

        val parsed = BankMessageParser.parse(
            raw = rawText,
            bankKeywordsCsv = prefs.bankKeywords,
            requirePrefix = prefs.requirePrefix
        ) ?: return

        // Lọc có/không MĐH
        val hasOrderCode = parsed.orderCode.isNotBlank()
        // Between them these two checks cover both categories, so disabling both settings drops
        // every parsed message.
        if (hasOrderCode && !prefs.enableTransfersWithOrderCode) return
        if (!hasOrderCode && !prefs.enableTransfersWithoutOrderCode) return

        // Thời điểm không hợp lệ (null hoặc <= 0) thì dùng thời gian hiện tại.
        val now = happenedAtMillis?.takeIf { it > 0 } ?: System.currentTimeMillis()
        // createdAt is always the ingest time, while happenedAt may come from the caller.
        val createdAt = System.currentTimeMillis()

        // Dedup:
        // - Nếu parse được orderCode => dedup theo orderCode (ổn định).
        // - Nếu KHÔNG có orderCode => dedup theo nội dung ổn định + cửa sổ 5 phút.
        val rawHash = when {
            // With an order code no time component enters the key, so the same code, amount, store
            // and package give one key at any time.
            parsed.orderCode.isNotBlank() -> Hash.sha256Hex(
                listOf(
                    source,
                    pkg ?: "",
                    storeId.toString(),
                    parsed.amountVnd.toString(),
                    parsed.orderCode
                ).joinToString("|")
            )

            else -> {
                val stableText = stableFingerprint(rawText)
                val windowMs = 5 * 60 * 1000L // 5 phút
                // Buckets sit on fixed 5-minute boundaries rather than a sliding window: with now
                // at 299,999 ms and 300,000 ms the buckets are 0 and 1, so copies a millisecond
                // apart can still get different keys.
                val timeBucket = (now / windowMs).toString()
                Hash.sha256Hex(
                    listOf(
                        source,
                        pkg ?: "",
                        storeId.toString(),
                        parsed.amountVnd.toString(),
                        timeBucket,
                        parsed.bankHint ?: "",
                        stableText
                    ).joinToString("|")
                )
            }
        }

        // A new scope is created per call and is not tied to any lifecycle.
        CoroutineScope(Dispatchers.IO).launch {
            val dao = CfmDb.get(app).paymentEventDao()
            val entity = PaymentEventEntity(
                source = source,
                pkg = pkg,
                bankHint = parsed.bankHint,
                amountVnd = parsed.amountVnd,
                orderCode = parsed.orderCode,
                rawText = rawText,
                rawHash = rawHash,
                happenedAt = now,
                storeId = storeId,
                status = "QUEUED",
                serverMessage = null,
                createdAt = createdAt
            )

            val id = dao.insert(entity)

            // id <= 0: không chèn được bản ghi
            if (id <= 0) return@launch

            val pushMode = prefs.pushMode
            // "order_only" pushes only when an order code was parsed, and any value other than
            // "off" and "order_only" pushes every event.
            val shouldPush = when (pushMode) {
                "off" -> false
                "order_only" -> parsed.orderCode.isNotBlank()
                else -> true
            }

            if (shouldPush) {
                // Enqueue unique work để xử lý queue (tránh nhiều worker chạy song song)
                val work = OneTimeWorkRequest.Builder(ConfirmWorker::class.java).build()
                // With KEEP, a new request is discarded while unfinished work under this name
                // exists, so at most one such run is pending or running at a time.
                WorkManager.getInstance(app).enqueueUniqueWork(
                    "cfm_confirm_queue",
                    ExistingWorkPolicy.KEEP,
                    work
                )
            } else {
                // Không push lên web => mark confirmed để không kẹt pending.
                val reason = when (pushMode) {
                    "off" -> "push_off"
                    "order_only" -> "skip_no_order_code"
                    else -> "skip"
                }
                // msg records why the push was skipped, not an error.
                dao.updateStatus(id = id, status = "confirmed", msg = reason)

                // Vẫn báo người dùng đã nhận (không push web)
                Notifier.notifyConfirmed(
                    ctx = app,
                    amountVnd = parsed.amountVnd,
                    orderCode = parsed.orderCode,
                    dedupeKey = rawHash
                )
            }
        }
    }
}
