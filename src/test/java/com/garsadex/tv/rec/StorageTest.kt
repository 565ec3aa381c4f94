/*
 * The rules that offline titles rest on: the downloads' keep window and prune, one recording per
 * airing, and Rec.schedule's screen cap and space check.
 */
package com.garsadex.tv.rec

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.garsadex.tv.data.Download
import com.garsadex.tv.data.Downloads
import com.garsadex.tv.data.Recording
import com.garsadex.tv.data.Recordings
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val now = System.currentTimeMillis() / 1000
    private val day = 86_400L

    @Test fun downloadsKeepWindowAndPrune() {
        Downloads.init(ctx)
        fun file(n: String) = File(ctx.filesDir, n).apply { writeText("x") }
        val old = file("old.cvd"); val fresh = file("fresh.cvd")
        // The window counts from when the download finished, not when it was queued.
        Downloads.add(Download("m1", "Old", "", "mp4", state = "done", path = old.path, added = now - 40 * day, doneAt = now - 21 * day))
        Downloads.add(Download("m2", "Fresh", "", "mp4", state = "done", path = fresh.path, added = now - 40 * day, doneAt = now - day))
        Downloads.add(Download("m3", "Queued", "", "mp4", added = now - 40 * day))
        assertEquals(now - day + Downloads.KEEP_DAYS * day, Downloads.expiresAt(Downloads.get("m2")!!))
        // The account's end caps the window.
        Downloads.accountExp = now + day
        assertEquals(now + day, Downloads.expiresAt(Downloads.get("m2")!!))
        Downloads.accountExp = 0

        assertNull(Downloads.playable("m1"))
        assertEquals(1, Downloads.prune())
        assertFalse(old.exists())
        assertEquals(listOf("m2", "m3"), Downloads.all().map { it.key }.filter { it in setOf("m1", "m2", "m3") }.sorted())
        assertNotNull(Downloads.playable("m2"))
        fresh.delete()
        assertNull(Downloads.playable("m2"))   // its file is gone
    }

    @Test fun scheduleCapsScreensAndSpace() {
        Recordings.init(ctx)
        Recordings.maxConn = 1
        val r = Recording(101, "Garsa News", "", "News", "", now + 3 * 3600, now + 4 * 3600)
        assertNull(Rec.schedule(ctx, r))
        assertEquals("wait", Recordings.get(r.key)!!.state)
        // The same airing can't be added twice, unless the first attempt failed.
        assertFalse(Recordings.add(r))
        // An overlapping show on another channel needs a second screen.
        val clash = Recording(102, "World", "", "Report", "", r.start + 1800, r.end + 1800)
        assertEquals("Your plan allows 1 screen, and “News” is already recording then.", Rec.schedule(ctx, clash))
        Recordings.maxConn = 2
        assertNull(Rec.schedule(ctx, clash))
        Recordings.update(r.key) { it.copy(state = "fail") }
        assertTrue(Recordings.add(r))

        // A full volume: the recordings folder lies on a file system with no free space.
        val vol = Rec.target(ctx)
        vol.dir.parentFile!!.mkdirs()
        Files.createSymbolicLink(vol.dir.toPath(), File("/proc").toPath())
        val later = Recording(103, "Sport", "", "Match", "", now + 9 * 3600, now + 10 * 3600)
        assertEquals("Not enough space on ${vol.label} (0 MB free).", Rec.schedule(ctx, later))
        Files.delete(vol.dir.toPath())
    }
}
