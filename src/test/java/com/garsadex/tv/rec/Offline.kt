/*
 * Shared steps of the downloads and recordings tests: a clean slate (the data objects outlive a
 * test), driving DlService as the system would, and waiting on the worker threads.
 */
package com.garsadex.tv.rec

import android.content.Context
import android.content.Intent
import com.garsadex.tv.Panel
import com.garsadex.tv.data.Downloads
import com.garsadex.tv.data.Recordings
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object Offline {
    fun fresh(ctx: Context) {
        Panel.signIn(ctx)
        Downloads.init(ctx); Recordings.init(ctx)
        Downloads.all().forEach { Downloads.remove(it.key) }
        Recordings.all().forEach { Recordings.remove(it.key) }
        Panel.stub.clearRequests()
    }

    /** The worker threads run on the wall clock: wait for them, letting the main looper run. */
    fun until(ms: Long = 30_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Panel.idleFor(10); Thread.sleep(5)
        }
    }

    /** Runs DlService until its worker has drained the queue and it stops itself. */
    fun runDl(ctx: Context) {
        val svc = Robolectric.buildService(DlService::class.java, Intent(ctx, DlService::class.java))
            .create().startCommand(0, 1).get()
        until { shadowOf(svc).isStoppedBySelf }
    }
}
