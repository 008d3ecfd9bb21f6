/*
 * Runs ConfirmWorker's doWork directly on rows inserted straight into Room, with the stub server
 * answering. Afterwards it reads back each row's status and server message.
 */
package com.evdatra.cfmlk24h

import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.evdatra.cfmlk24h.data.AppPrefs
import com.evdatra.cfmlk24h.data.db.CfmDb
import com.evdatra.cfmlk24h.data.db.PaymentEventEntity
import com.evdatra.cfmlk24h.util.DeviceRegistrar
import com.evdatra.cfmlk24h.worker.ConfirmWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** ConfirmWorker's branches for the server's answers. */
@RunWith(AndroidJUnit4::class)
class ConfirmWorkerTest {
    @get:Rule val stub = StubServerRule()

    /**
     * Inserts a QUEUED row in the shape the listener's path stores. rawHash is built from code and
     * amount, so each call's row is distinct.
     */
    private fun queue(code: String, amount: Long, storeId: Long = 11L) = runBlocking {
        CfmDb.get(appContext).paymentEventDao().insert(
            PaymentEventEntity(
                source = "notification", pkg = "vn.vcb.mobile", bankHint = null, amountVnd = amount, orderCode = code,
                rawText = "+$amount VND $code", rawHash = "$code|$amount", happenedAt = System.currentTimeMillis(),
                storeId = storeId, status = "QUEUED", serverMessage = null, createdAt = System.currentTimeMillis(),
            )
        )
    }

    private fun work() = runBlocking { TestListenableWorkerBuilder<ConfirmWorker>(appContext).build().doWork() }
    /**
     * Returns status and message as one string, e.g. "QUEUED null" for a row that was not touched.
     */
    private fun outcome(id: Long) = rows().first { it.id == id }.let { it.status + " " + it.serverMessage }

    @Test fun waitsForLoginAndStore() {
        val id = queue("AB12CD", 500000)
        // With no login, the worker ends successfully and leaves the row queued for a later run.
        assertEquals(Result.success(), work())
        assertEquals("QUEUED null", outcome(id))
    }

    @Test fun finalAnswersAndSkips() {
        signInAsAn()
        DeviceRegistrar.registerIfNeeded(appContext)
        val unknown = queue("ZZ0000", 1000)
        val noCode = queue("", 5000)
        // Set after queueing, so the mode at run time is what counts. In order_only mode a row
        // with no code is closed without a request.
        AppPrefs(appContext).pushMode = AppPrefs.PUSH_MODE_ORDER_ONLY
        assertEquals(Result.success(), work())
        // Order not found is a final answer: the row is marked confirmed, with the HTTP status and
        // error kept as its message.
        assertEquals("confirmed HTTP 404 order_not_found", outcome(unknown))
        assertEquals("confirmed skip_no_order_code", outcome(noCode))
    }

    @Test fun failuresStayPendingAndOnlyTransientOnesRetry() {
        signInAsAn()
        val foreign = queue("BM1001", 120000, storeId = 21L) // not registered, and not this user's store
        // A store refusal marks the row ERROR, but the run still returns success, so it is not
        // retried.
        assertEquals(Result.success(), work())
        assertEquals("ERROR HTTP 404 store_not_found", outcome(foreign))

        stub.server.stop()
        val id = queue("AB12CD", 500000)
        // With the server down, the exception marks the row ERROR and the worker asks WorkManager
        // to retry.
        assertEquals(Result.retry(), work())
        assertTrue(outcome(id), outcome(id).startsWith("ERROR exception:"))
    }
}
