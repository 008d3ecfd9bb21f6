/*
 * A started foreground service that posts an ongoing notice on the VIP channel, with start, stop
 * and isRunning for the screen. The running flag is set in onCreate and cleared in onDestroy. It
 * therefore follows the service's real lifetime, not the start or stop request.
 */
package com.evdatra.cfmlk24h.bg

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.evdatra.cfmlk24h.R
import com.evdatra.cfmlk24h.util.Notifier

/** "VIP chạy nền": keeps the app's process in the foreground with an ongoing notification. */
class VipForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running.value = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The channel has to exist before startForeground posts a notice that names it.
        Notifier.ensureChannels(this)
        val n = NotificationCompat.Builder(this, Notifier.CHANNEL_VIP_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("CFMLK24h - VIP chạy nền")
            .setContentText("Đang chạy nền để nhận thông báo ngân hàng")
            .setOngoing(true)
            .build()
        // Runs on every start command; because the id stays the same, the notice is replaced
        // instead of a second one being added.
        startForeground(NOTIFICATION_ID, n)
        // Asks the system to create the service again if it kills the process.
        return START_STICKY
    }

    override fun onDestroy() {
        running.value = false
        super.onDestroy()
    }

    companion object {
        private const val NOTIFICATION_ID = 7001

        // Snapshot state, so a screen that shows isRunning() updates when the service starts or stops.
        private val running = mutableStateOf(false)

        fun start(ctx: Context) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, VipForegroundService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, VipForegroundService::class.java))
        }

        fun isRunning(): Boolean = running.value
    }
}
