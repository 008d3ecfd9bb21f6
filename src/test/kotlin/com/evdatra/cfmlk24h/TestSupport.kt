package com.evdatra.cfmlk24h

import android.content.Context
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.evdatra.cfmlk24h.data.db.CfmDb
import com.evdatra.cfmlk24h.net.ApiClient
import org.junit.rules.ExternalResource
import stubserver.StubServer

/** Starts the stub server on a free local port and points the app's base-URL setting at it. */
class StubServerRule : ExternalResource() {
    lateinit var server: StubServer

    override fun before() {
        // Room's singleton outlives a test in one sandbox; each test starts with a new database.
        CfmDb::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        server = StubServer()
        System.setProperty(ApiClient.BASE_URL_PROPERTY, server.baseUrl)
    }

    override fun after() {
        runCatching { server.stop() }
        System.clearProperty(ApiClient.BASE_URL_PROPERTY)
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
