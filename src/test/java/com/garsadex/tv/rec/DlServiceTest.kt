/*
 * The download engine's rules: a resume continues a partial file with a Range request and the
 * cipher at its offset, and a paused row is left alone with its file kept.
 */
package com.garsadex.tv.rec

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.garsadex.tv.Panel
import com.garsadex.tv.data.Download
import com.garsadex.tv.data.Downloads
import com.garsadex.tv.data.Recordings
import java.io.File
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DlServiceTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()

    @Before fun setUp() = Offline.fresh(ctx)

    @Test fun resumesAPartialFileWithRange() {
        val (k, iv) = Crypt.newKey()
        // The first 1000 bytes on disk are not the stream's: a resume keeps them, a restart would not.
        val f = File(ctx.filesDir, "m1003.cvd").apply { writeBytes(Crypt.at(k, iv, 0).update(ByteArray(1000))) }
        val d = Download("m1003", "Midnight Express Lane", "", "mp4", path = f.path, k = k, iv = iv)
        Downloads.add(d)
        Offline.runDl(ctx)
        assertEquals("done", Downloads.get("m1003")!!.state)
        val plain = URL(DlService.url(ctx, d)).readBytes()
        val back = Crypt.at(k, iv, 0).update(f.readBytes())
        assertArrayEquals(ByteArray(1000) + plain.copyOfRange(1000, plain.size), back)
    }

    @Test fun pausedRowIsLeftWithItsFile() {
        val f = File(ctx.filesDir, "m1004.cvd").apply { writeBytes(ByteArray(1000)) }
        Downloads.add(Download("m1004", "Le Café des Rêves", "", "mp4", path = f.path))
        // The screen is in use on a one-screen plan, so the worker waits on the row.
        Recordings.maxConn = 1; Rec.watching = true
        try {
            val svc = Robolectric.buildService(DlService::class.java, Intent()).create().startCommand(0, 1).get()
            Offline.until { Downloads.get("m1004")!!.note.startsWith("Paused") }
            DlService.pause("m1004")
            Offline.until { shadowOf(svc).isStoppedBySelf }
        } finally { Rec.watching = false }
        assertEquals("pause", Downloads.get("m1004")!!.state)
        assertEquals(1000L, f.length())
        assertTrue(Panel.stub.requests().none { it.contains("/movie/") })
    }
}
