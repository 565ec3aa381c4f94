/*
 * The full-screen player against the panel stand-in, started the way MainActivity.play and
 * playVod start it: the static queue (and allLive) filled, then "index" and "startMs".
 */
package com.garsadex.tv

import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import com.garsadex.tv.data.Download
import com.garsadex.tv.data.Downloads
import com.garsadex.tv.data.LastChannel
import com.garsadex.tv.data.Library
import com.garsadex.tv.data.Recording
import com.garsadex.tv.data.Recordings
import com.garsadex.tv.data.Resume
import com.garsadex.tv.data.Xtream
import com.garsadex.tv.rec.Crypt
import com.garsadex.tv.rec.Rec
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
    private lateinit var x: Xtream

    @Before fun setUp() {
        Panel.signIn(ctx)
        x = Xtream(BuildConfig.DEFAULT_SERVER, Panel.USER, Panel.PASS)
        Panel.stub.clearRequests()
    }

    /** The player a test opened, closed after it so that nothing of it loads on. */
    private var shown: ActivityController<PlayerActivity>? = null
    @After fun tearDown() { runCatching { shown?.pause()?.stop() }; runCatching { shown?.destroy() } }

    /** As MainActivity.playVod: the queue, then "index" and "startMs". */
    private fun open(items: List<PlayerActivity.Item>, index: Int = 0, startMs: Long = 0, setup: Boolean = true): ActivityController<PlayerActivity> {
        PlayerActivity.queue = items
        return Robolectric.buildActivity(PlayerActivity::class.java,
            Intent(ctx, PlayerActivity::class.java).putExtra("index", index).putExtra("startMs", startMs))
            .apply { shown = this; if (setup) setup() }
    }

    /**
     * Runs the looper until [cond] holds. The stand-in answers on real threads (the player's
     * loads, the guide's calls), so the bound is wall time.
     */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond() && System.currentTimeMillis() < end) Panel.idleFor(10)
        assertTrue(Panel.stub.requests().takeLast(6).toString(), cond())
    }

    private fun requested(part: String) = Panel.stub.requests().any { part in it }
    private fun lastLive() = Panel.stub.requests().last { it.startsWith("/live/") }.substringAfterLast('/')
    private fun PlayerActivity.key(code: Int) = dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))

    /** Live TV as MainActivity.play hands it over: the shown channels and every numbered one. */
    private fun live(): ActivityController<PlayerActivity> {
        val tv = runBlocking { x.liveStreams() }.filter { !it.radio }.sortedBy { it.num }.map {
            PlayerActivity.Item(x.liveUrl(it.id), it.name, false, "l${it.id}", poster = it.icon, isRadio = it.radio, num = it.num)
        }
        PlayerActivity.allLive = tv
        return open(tv)
    }

    @Test fun liveZapsAndTypedNumbers() {
        LastChannel.fromPlayer = false
        val c = live()
        val p = c.get()
        until { requested("/live/") }
        assertEquals("101.ts", lastLive())
        assertTrue(Rec.watching)
        p.key(KeyEvent.KEYCODE_DPAD_UP)
        until { lastLive() == "102.ts" }
        // 0 alone: the channel before
        p.key(KeyEvent.KEYCODE_0)
        until { lastLive() == "101.ts" }
        // a typed number opens 2 s after the last digit
        p.key(KeyEvent.KEYCODE_1); p.key(KeyEvent.KEYCODE_0)
        until { lastLive() == "110.ts" }
        assertEquals(110, LastChannel.get(false))
        assertEquals(101, LastChannel.prev(false))
        assertTrue(LastChannel.fromPlayer)
        assertEquals(110, Library.recent("live").first())
        c.pause().stop()
        assertFalse(Rec.watching)
    }

    @Test fun wideScreenPreviewIsHandedOverAndBack() {
        // LiveScreen's preview plays 101, then hands its player over
        LivePlayer.play(ctx, x.liveUrl(101))
        until { requested("/live/") }
        LivePlayer.handoff = true
        val c = live()
        assertTrue(LivePlayer.inFullScreen)
        assertSame(LivePlayer.get(ctx), find(c.get().window.decorView, PlayerView::class.java)!!.player)
        Panel.idleFor(500)
        assertEquals(1, Panel.stub.requests().count { it.startsWith("/live/") })
        c.get().finish(); c.pause().stop().destroy()
        // left playing, for LiveScreen to adopt
        assertFalse(LivePlayer.inFullScreen)
        assertEquals(x.liveUrl(101), LivePlayer.url())
        LivePlayer.stop()
    }

    @Test fun guidePanelPlaysCatchupAndRecordsNow() {
        val p = live().get()
        val panel = find(p.window.decorView, ListView::class.java)!!
        p.key(KeyEvent.KEYCODE_DPAD_CENTER)
        until { panel.count > 2 }
        // a past show the archive keeps ("▶") plays through the timeshift path
        val past = (0 until panel.count).last { (panel.adapter.getItem(it) as String).startsWith("▶") }
        panel.performItemClick(null, past, 0)
        until { requested("/timeshift/") }
        assertTrue(Panel.stub.requests().last { it.startsWith("/timeshift/") }.endsWith("/101.ts"))
        assertEquals(View.GONE, panel.visibility)
        // record now: the show on now is scheduled, and being on already, it starts at once
        p.key(KeyEvent.KEYCODE_DPAD_CENTER)
        until { panel.count > 2 }
        panel.performItemClick(null, 0, 0)
        until { Recordings.all().any { it.chId == 101 } }
        val r = Recordings.all().single { it.chId == 101 }
        assertTrue(r.start * 1000 <= System.currentTimeMillis())
        assertEquals("wait", r.state)
        assertEquals("com.garsadex.tv.rec.RecService",
            org.robolectric.Shadows.shadowOf(ctx).nextStartedService.component?.className)
    }

    @Test fun episodeResumesSavesAndAutoplays() {
        val eps = listOf(30111, 30112).map {
            PlayerActivity.Item(x.episodeUrl(it, "mp4"), "Episode $it", false, "e$it", 2001)
        }
        // not idled yet: Robolectric's audio runs as fast as it is read, so only now is the
        // position still the one asked for
        val c = open(eps, 0, 12_000, setup = false).create().start()
        val player = find(c.get().window.decorView, PlayerView::class.java)!!.player!!
        assertEquals(12_000, player.currentPosition)
        c.resume().visible()
        until { player.playbackState >= Player.STATE_READY }
        c.pause().stop()
        // the position saved on leaving (a finished one counts as watched)
        val r = Resume(ctx)
        assertEquals(20_000, r.duration("e30111"))
        assertTrue(r.watched("e30111") || r.position("e30111") >= 12_000)
        assertEquals(2001, Library.recent("series").first())
        c.restart().resume()
        // autoplay: at the end the next episode plays
        until { requested("/30112.mp4") }
        assertTrue(r.watched("e30111"))
    }

    @Test fun catchupPlaysTimeshiftAndSeeksByReloading() {
        runBlocking { x.login() }
        val show = runBlocking { x.archiveEpg(101) }.last { it.archive && it.end * 1000 < System.currentTimeMillis() }
        val cu = x.catchup(101, show.start, show.end)
        // as GuideScreen.playPast hands it over
        val p = open(listOf(PlayerActivity.Item("cs:101:${show.start}", "Garsa News · ${show.title}", false, overrideUrl = cu))).get()
        val first = cu.url(show.start).substringAfter(BuildConfig.DEFAULT_SERVER)
        until { requested(first) }
        // seeking 2 x 30 s on asks the archive for a stream that starts later
        p.key(KeyEvent.KEYCODE_DPAD_RIGHT); p.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        val shifts = { Panel.stub.requests().filter { it.startsWith("/timeshift/") }.distinct() }
        until { shifts().size > 1 }
        val next = shifts().last()
        assertTrue(next, next.endsWith("/101.ts") && next.split("/")[5] > first.split("/")[5])
    }

    @Test fun offlineItemsPlayFromTheirFiles() {
        // a download as DlService leaves it (encrypted with its own key) and a recording file
        val movie = URL(x.movieUrl(1001, "mp4")).readBytes()
        val (k, iv) = Crypt.newKey()
        val enc = File(ctx.getExternalFilesDir(null), "m1001.cvd").apply { writeBytes(Crypt.at(k, iv, 0).doFinal(movie)) }
        Downloads.init(ctx)
        Downloads.add(Download("m1001", "Harbour Lights", "", "mp4", state = "done", path = enc.path,
            total = movie.size.toLong(), bytes = movie.size.toLong(), doneAt = System.currentTimeMillis() / 1000, k = k, iv = iv))
        val ts = File(ctx.getExternalFilesDir(null), "news.ts").apply { writeBytes(URL(x.liveUrl(107)).readBytes()) }
        Recordings.init(ctx)
        Recordings.add(Recording(107, "Nature", "", "Planet Deep", "", 2, 3, state = "rec", path = ts.path))
        Panel.stub.clearRequests()
        // a queue of a download, a finished recording and one still being written
        val c = open(listOf(PlayerActivity.Item("enc://m1001", "Harbour Lights", false, "m1001"),
            PlayerActivity.Item(Uri.fromFile(ts).toString(), "Nature", false, "r107:1"),
            PlayerActivity.Item("tail://107:2", "Nature", false, "r107:2")))
        val player = find(c.get().window.decorView, PlayerView::class.java)!!.player!!
        until { player.currentMediaItem?.localConfiguration?.uri?.scheme == "tail" && player.playbackState >= Player.STATE_READY }
        c.pause().stop()
        // each one's length came out of its file, with nothing asked of the panel
        assertEquals(listOf(20_000L, 10_000L, 10_000L), listOf("m1001", "r107:1", "r107:2").map { Resume(ctx).duration(it) })
        assertEquals(emptyList<String>(), Panel.stub.requests())
    }

    /** The player's guide panel or PlayerView. */
    private fun <T : View> find(v: View, c: Class<T>): T? = if (c.isInstance(v)) c.cast(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), c) } }
}
