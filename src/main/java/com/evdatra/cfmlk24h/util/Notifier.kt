/*
 * Posts a quiet "money received" notification, with optional speech, for a received amount, and
 * suppresses repeats of the same key through a gate persisted in SharedPreferences.
 * notifyConfirmed drives the flow. It creates the channels, checks the AppPrefs toggles and passes
 * a dedupe key to allowNotifyOnce. It then speaks through Speaker and builds and posts the
 * notification. formatVnd and moneyForSpeech turn a Long amount into display and speech text.
 */
package com.evdatra.cfmlk24h.util

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.evdatra.cfmlk24h.R
import com.evdatra.cfmlk24h.data.AppPrefs

object Notifier {

    /**
     * =========================================================================
     * CHANNEL NOTIFICATION XÁC NHẬN TIỀN
     */
    const val CHANNEL_ID = "cfm_confirm_v2"
    const val CHANNEL_VIP_ID = "cfm_vip_v2"

    // =========================================================================
    // CHỐNG SPAM CHUNG TOÀN APP
    //
    // Thông báo xác nhận đi qua allowNotifyOnce():
    // - Key ưu tiên là ID giao dịch.
    // - Cache lưu SharedPreferences để sống qua app đóng/bật lại.
    // - Cùng key trong windowMs sẽ không hiện thông báo xác nhận lần 2.
    // =========================================================================
    private const val GATE_PREFS = "cfm_notify_gate"
    private const val GATE_CLEANUP_AT = "_cleanup_at"

    /**
     * Returns true and records the current time for the key, or returns false, without updating
     * the time, when the key was recorded less than windowMs ago (default 120 s).
     */
    private fun allowNotifyOnce(
        ctx: Context,
        key: String,
        windowMs: Long = 120_000L
    ): Boolean {
        // A blank key bypasses the gate and is never stored.
        if (key.isBlank()) return true

        val sp = ctx.getSharedPreferences(GATE_PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val last = sp.getLong(key, 0L)

        // Rejected calls keep the old timestamp, so the window counts from the accepted call: with
        // repeats every 60 s, the one at 120 s passes again.
        if (last > 0L && now - last < windowMs) return false

        sp.edit().putLong(key, now).apply()

        // Dọn key cũ để SharedPreferences không phình to theo thời gian.
        val lastCleanup = sp.getLong(GATE_CLEANUP_AT, 0L)
        // Cleanup runs at most once per 12 hours (43_200_000 ms); above 200 stored entries it
        // trims, otherwise it only refreshes the marker.
        if (now - lastCleanup > 43_200_000L) {
            runCatching {
                val all = sp.all
                if (all.size > 200) {
                    // The list is oldest first, so with 250 timestamp entries removeCount is 130.
                    val sorted = all.entries
                        .filter { it.key != GATE_CLEANUP_AT && it.value is Long }
                        .map { it.key to (it.value as Long) }
                        .sortedBy { it.second }

                    // Giữ lại 120 key mới nhất.
                    val removeCount = sorted.size - 120
                    val editor = sp.edit()
                    sorted.take(removeCount).forEach { editor.remove(it.first) }
                    editor.putLong(GATE_CLEANUP_AT, now).apply()
                } else {
                    sp.edit().putLong(GATE_CLEANUP_AT, now).apply()
                }
            }
        }

        return true
    }

    /**
     * Does nothing below Android 8.0. Each channel is created only if absent, and Android keeps a
     * channel's importance, sound and vibration once created, so edits here reach users only under
     * a new channel ID.
     */
    fun ensureChannels(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val ch = NotificationChannel(
                CHANNEL_ID,
                "CFMLK24h - Xác nhận nhận tiền",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Thông báo xác nhận khi CFMLK24h ghi nhận/gửi giao dịch nhận tiền"
                setSound(null, null)
                enableVibration(false)
                setShowBadge(false)
            }
            nm.createNotificationChannel(ch)
        }
        if (nm.getNotificationChannel(CHANNEL_VIP_ID) == null) {
            val ch = NotificationChannel(
                CHANNEL_VIP_ID,
                "CFMLK24h - VIP chạy nền",
                NotificationManager.IMPORTANCE_MIN
            ).apply {
                description = "Thông báo thường trực khi bật VIP chạy nền"
                setSound(null, null)
                enableVibration(false)
                setShowBadge(false)
            }
            nm.createNotificationChannel(ch)
        }
    }

    /**
     * The dedupe key is consumed before speech, the system-notification toggle and the permission
     * check. A hidden notification therefore still blocks repeats within the window, and speech
     * plays even when posting is not allowed.
     */
    fun notifyConfirmed(
        ctx: Context,
        amountVnd: Long,
        orderCode: String,
        dedupeKey: String? = null
    ) {
        ensureChannels(ctx)
        val prefs = AppPrefs(ctx)

        if (!prefs.enableNotif) return

        // =====================================================================
        // DEDUPE TRƯỚC
        //
        // Không có dedupeKey => key là mã đơn + amount;
        // cùng key trong cửa sổ chống lặp => chỉ lượt đầu được đi tiếp.
        // =====================================================================
        val externalDedupeKey = dedupeKey?.trim().orEmpty().ifBlank { null }
        // Without dedupeKey, a blank orderCode with 50000 gives "_no_code_|50000", so same-amount
        // payments without a code within the window notify once.
        val effectiveDedupeKey = externalDedupeKey ?: run {
            val safeCode = orderCode.trim().ifBlank { "_no_code_" }
            "$safeCode|$amountVnd"
        }

        if (!allowNotifyOnce(ctx, effectiveDedupeKey)) return

        if (prefs.enableTts) Speaker.speak(ctx, "Đã nhận " + moneyForSpeech(amountVnd), prefs.ttsRepeatCount)

        if (!prefs.showSystemNotification) return

        val title = "Đã nhận tiền"

        val codeSafe = orderCode
            .trim()
            .let { s ->
                when {
                    s.isBlank() -> ""
                    // "123" and "#123" both become " • Mã #123".
                    s.startsWith("#") -> " • Mã $s"
                    else -> " • Mã #$s"
                }
            }

        val content = "${formatVnd(amountVnd)}$codeSafe"

        // ⚠️ Android 13+ cần quyền POST_NOTIFICATIONS.

        val n = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .build()

        // On Android 13+ a missing POST_NOTIFICATIONS grant ends the call without posting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val ok = ContextCompat.checkSelfPermission(
                ctx,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!ok) return
        }

        // Masking the sign bit keeps the ID non-negative, and 0 maps to 1; the same key always
        // gives the same ID, so a later post replaces the earlier notification.
        val nid = (effectiveDedupeKey.hashCode() and 0x7fffffff).let { if (it == 0) 1 else it }
        NotificationManagerCompat.from(ctx).notify(nid, n)
    }

    /**
     * Groups digits in threes from the right with dots and appends "đ": 1234567 gives
     * "1.234.567đ".
     */
    fun formatVnd(v: Long): String {
        val s = v.toString()
        val sb = StringBuilder()
        var c = 0
        for (i in s.length - 1 downTo 0) {
            sb.append(s[i])
            c++
            if (c == 3 && i != 0) {
                sb.append('.')
                c = 0
            }
        }
        return sb.reverse().toString() + "đ"  // ví dụ: 100.000đ
    }

    /**
     * Splits the amount into millions, thousands and remainder and skips zero parts: 1250500 gives
     * "1 triệu 250 nghìn 500 đồng", and 2000000 gives "2 triệu đồng".
     */
    fun moneyForSpeech(v: Long): String {
        if (v <= 0L) return "0 đồng"
        val trieu = v / 1_000_000L
        val nghin = (v % 1_000_000L) / 1_000L
        val le = v % 1_000L
        val parts = mutableListOf<String>()
        if (trieu > 0) parts.add("$trieu triệu")
        if (nghin > 0) parts.add("$nghin nghìn")
        if (le > 0) parts.add("$le")
        return parts.joinToString(" ") + " đồng"
    }

}
