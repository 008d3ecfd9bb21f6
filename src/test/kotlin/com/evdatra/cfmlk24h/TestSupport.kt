package com.evdatra.cfmlk24h

import android.content.Context
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.evdatra.cfmlk24h.data.db.CfmDb
import com.evdatra.cfmlk24h.net.ApiClient
import org.junit.rules.ExternalResource
import kotlinx.coroutines.flow.first
import stubserver.StubServer

/** Starts the stub server on a free local port and points the app's base-URL setting at it. */
class StubServerRule : ExternalResource() {
    lateinit var server: StubServer

    override fun before() {
        CfmDbReset.run()
        server = StubServer()
        System.setProperty(ApiClient.BASE_URL_PROPERTY, server.baseUrl)
    }

    override fun after() {
        runCatching { server.stop() }
        System.clearProperty(ApiClient.BASE_URL_PROPERTY)
    }
}

/**
 * Room's and WorkManager's singletons outlive a test in one sandbox, bound to an earlier test's
 * Application; each test starts with a new database and the app's own WorkManager for its Application.
 */
object CfmDbReset : Runnable {
    override fun run() {
        CfmDb::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        for (f in listOf("sDefaultInstance", "sDelegatedInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        }
    }
}

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/** Every text in a semantics tree, depth first. */
fun texts(node: SemanticsNode): List<String> =
    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }

/** Saves the login of the stub data's first user (one store, 11) and selects [storeId]. */
fun signInAsAn(storeId: Long = 11L) {
    val prefs = com.evdatra.cfmlk24h.data.AppPrefs(appContext)
    prefs.jwt = "sess-an-7f3c91"
    prefs.userName = "Nguyễn Văn An"
    prefs.selectedStoreId = storeId
}

/** Waits in real time for work on other threads (the server, Room, Play), running the main looper meanwhile. */
fun awaitTrue(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
    }
}

/** A notification as a bank app (or any app) would post it. */
@Suppress("DEPRECATION")
fun posted(pkg: String, title: String, text: String, channel: String = "tx"): android.service.notification.StatusBarNotification {
    val n = android.app.Notification.Builder(appContext, channel).setContentTitle(title).setContentText(text)
        .setSmallIcon(R.mipmap.ic_launcher).build()
    return android.service.notification.StatusBarNotification(
        pkg, pkg, 1, null, 0, 0, 0, n, android.os.Process.myUserHandle(), System.currentTimeMillis(),
    )
}

fun rows(): List<com.evdatra.cfmlk24h.data.db.PaymentEventEntity> = kotlinx.coroutines.runBlocking {
    com.evdatra.cfmlk24h.data.db.CfmDb.get(appContext).paymentEventDao().observeRecent(50).first()
}
