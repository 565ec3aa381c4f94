/*
 * The full-screen player. Callers fill the static queue (and, for live TV, allLive) and start it
 * with an "index" into the queue and, for the first item, a "startMs" resume position. It plays
 * http(s) streams, downloads (enc://, decrypted by EncSource), finished recordings (file://),
 * recordings still being written (tail://, through TailSource) and catch-up entries (their
 * overrideUrl). As in MultiViewActivity, all input is handled at the activity level: on live TV
 * up/down and CH+/- zap, digits type a channel number (0 alone = the previous channel) and OK opens
 * the guide panel, whose first row records the show on now; on anything else OK pauses and
 * left/right seek. While visible it counts as a screen in use (Rec.watching) and answers
 * RecService before a recording takes the last screen (Rec.askViewer).
 */
package com.garsadex.tv

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.garsadex.tv.data.Catchup
import com.garsadex.tv.data.Downloads
import com.garsadex.tv.data.EpgItem
import com.garsadex.tv.data.LastChannel
import com.garsadex.tv.data.Library
import com.garsadex.tv.data.Prefs
import com.garsadex.tv.data.Recording
import com.garsadex.tv.data.Recordings
import com.garsadex.tv.data.Resume
import com.garsadex.tv.data.Xtream
import com.garsadex.tv.rec.EncSource
import com.garsadex.tv.rec.Rec
import com.garsadex.tv.rec.TailSource
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class PlayerActivity : ComponentActivity() {

    /**
     * One playable entry. url is http(s), "enc://<download key>", "file://<path>" or
     * "tail://<chId>:<start>"; a catch-up entry plays [overrideUrl] instead. key is "l<id>" for
     * live, "m<id>" for a movie and "e<id>" for an episode (the Resume and download keys).
     */
    data class Item(
        val url: String,
        val title: String,
        val isTrailer: Boolean = false,
        val key: String = "",
        val seriesId: Int = 0,
        val poster: String = "",
        val isRadio: Boolean = false,
        val num: Int = 0,
        val overrideUrl: Catchup? = null,
    )

    companion object {
        var queue: List<Item> = emptyList()
        /** Every numbered live channel, sorted by number, for typed channel numbers. */
        var allLive: List<Item> = emptyList()

        /** 0..9 for the digit and numpad keys, -1 for any other key. */
        fun digitOf(keyCode: Int): Int = when (keyCode) {
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> keyCode - KeyEvent.KEYCODE_0
            in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> keyCode - KeyEvent.KEYCODE_NUMPAD_0
            else -> -1
        }
    }

    /** The signed-in panel, for the guide panel and record-now extensions. */
    lateinit var xt: Xtream
    /** Read by PlayerRenderersFactory when the renderers are built. */
    var testNoHw = false

    private lateinit var prefs: Prefs
    private lateinit var player: ExoPlayer
    /** True when the player is LivePlayer's, handed over by LiveScreen's preview on wide screens. */
    private var shared = false
    private lateinit var sources: DefaultMediaSourceFactory
    private lateinit var tail: DefaultMediaSourceFactory
    private lateinit var view: PlayerView
    private lateinit var osd: TextView
    private lateinit var panel: ListView
    private val ui = Handler(Looper.getMainLooper())

    /** The list being played (a typed number may switch it to allLive) and the position in it. */
    private var items: List<Item> = emptyList()
    private var index = 0
    /** What plays now: items[index], or a catch-up show picked in the guide panel. */
    private lateinit var cur: Item
    private lateinit var opened: Item
    /** A catch-up stream starts at the seek target, so its position counts from here. */
    private var shift = 0L
    private var typed = ""
    private val typedGo = Runnable { goTyped() }
    /** The guide panel's programmes, below its record-now row. */
    private var epg: List<EpgItem> = emptyList()

    /** The channel id of a live item, null for anything else. */
    private val Item.chId get() = if (key.startsWith("l")) key.drop(1).toIntOrNull() else null
    /** Live TV or radio is on: the keys zap and the guide panel opens. */
    private val live get() = items[index].chId != null

    private val events = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            // Prefs.autoplay: at the end of a movie or episode the list goes on with its next item.
            if (state == Player.STATE_ENDED && prefs.autoplay && !live && index + 1 < items.size) go(index + 1)
        }
        override fun onPlayerError(error: PlaybackException) { say("${cur.title}\nNot available right now", 0) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        items = queue
        if (items.isEmpty()) { finish(); return }
        // enc:// reads Downloads, tail:// and record now read Recordings, and every start is noted
        // in LastChannel and Library.
        Library.init(this); LastChannel.init(this); Downloads.init(this); Recordings.init(this)
        prefs = Prefs(this)
        xt = Xtream(prefs.server, prefs.username, prefs.password)
        // Like the app's other test switches, a marker file in the external files folder.
        testNoHw = File(getExternalFilesDir(null), "nohwtest").exists()
        index = intent.getIntExtra("index", 0).coerceIn(items.indices)
        opened = items[index]

        // Media sources with LivePlayer's CC1 caption extractor. EncSource decrypts enc:// and hands
        // every other URI (http, file) on; tail:// must never reach the default source, which would
        // send an unknown scheme out as HTTP, so a recording still being written has its own.
        val http = LivePlayer.http()
        sources = LivePlayer.sources { EncSource(DefaultDataSource.Factory(this, http).createDataSource()) }
        tail = LivePlayer.sources { TailSource() }

        // LiveScreen hands over its preview on wide screens: the shared player already plays this
        // channel, and PreviewPlayer and RecService leave it alone while inFullScreen is set.
        shared = LivePlayer.handoff && opened.chId != null
        LivePlayer.handoff = false
        LivePlayer.inFullScreen = shared
        // Prefs.playerMode: "auto" keeps the platform decoders with the extension ones alongside,
        // as LivePlayer does; "sw" prefers the extension decoders and "hw" uses the platform's only.
        val mode = when (prefs.playerMode) {
            "sw" -> DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
            "hw" -> DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF
            else -> DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
        }
        player = if (shared) LivePlayer.get(this) else ExoPlayer.Builder(this,
            PlayerRenderersFactory(this).setExtensionRendererMode(mode).setEnableDecoderFallback(true))
            .build()
        // Prefs: captions on or off, in the preferred language.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !prefs.subsOn)
            .setPreferredTextLanguage(prefs.subsLang.ifEmpty { null })
            .build()
        player.addListener(events)

        view = PlayerView(this).apply {
            player = this@PlayerActivity.player; useController = false
            // The view takes no focus, so the keys reach dispatchKeyEvent.
            isFocusable = false; descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            // Prefs.aspect holds the resize mode, 0 = fit.
            resizeMode = prefs.aspect
            setBackgroundColor(Color.BLACK)
            setOnClickListener { ok() } // touch: as OK
        }
        osd = TextView(this).apply {
            textSize = 20f; setTextColor(0xFFF8F000.toInt())
            setBackgroundColor(0xB0000000.toInt()); setPadding(20, 10, 20, 10)
        }
        panel = ListView(this).apply {
            setBackgroundColor(0xE0000000.toInt()); visibility = View.GONE
            setOnItemClickListener { _, _, i, _ -> pick(i) }
        }
        setContentView(FrameLayout(this).apply {
            addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(osd, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.TOP or Gravity.START; setMargins(32, 32, 0, 0)
            })
            addView(panel, FrameLayout.LayoutParams(resources.displayMetrics.widthPixels * 2 / 5, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END))
        })
        start(opened, intent.getLongExtra("startMs", 0L))
    }

    private fun go(i: Int) { index = i; start(items[i]) }

    private fun zap(dir: Int) = go((index + dir + items.size) % items.size)

    private fun start(item: Item, startMs: Long = 0L) {
        // The item left behind keeps its position (Resume skips live streams: they have no length).
        if (::cur.isInitialized) Resume(this).save(cur.key, pos(), dur())
        cur = item
        item.chId?.let {
            LastChannel.set(item.isRadio, it)
            // Back in LiveScreen, a channel zapped to here may take it out of the current tab.
            if (item != opened) LastChannel.fromPlayer = true
        }
        Library.fromKey(item.key, item.seriesId)?.let { Library.touchRecent(it.first, it.second) }
        say(if (item.num > 0) "${item.num}  ${item.title}" else item.title)
        load(startMs)
    }

    /** Plays [cur] from [ms]. Catch-up asks the archive for a stream that starts there. */
    private fun load(ms: Long) {
        val c = cur.overrideUrl
        shift = if (c != null) ms else 0L
        val url = c?.url(c.start + ms / 1000) ?: cur.url
        // Same URL on the shared player: it just goes on, without reconnecting.
        if (shared) { LivePlayer.play(this, url); return }
        val src = if (url.startsWith("tail://")) tail else sources
        player.setMediaSource(src.createMediaSource(MediaItem.fromUri(url)), if (c != null) 0L else ms)
        player.prepare(); player.playWhenReady = true
    }

    private fun pos() = shift + player.currentPosition
    private fun dur() = cur.overrideUrl?.lengthMs ?: player.duration

    private fun seek(ms: Long) {
        // Nothing to seek in while the length is unknown (a recording still being written).
        if (dur() <= 0) return
        val t = ms.coerceIn(0L, dur())
        if (cur.overrideUrl != null) load(t) else player.seekTo(t)
        say("${cur.title}\n${clock(t)} / ${clock(dur())}")
    }

    private fun clock(ms: Long) = String.format(Locale.US, "%d:%02d:%02d", ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60)

    /** Shows [t] on the OSD for [ms]; 0 keeps it up until the next message. */
    private fun say(t: String, ms: Long = 4000) {
        osd.text = t; osd.visibility = View.VISIBLE
        // The OSD view is the callback token, so only the pending hide is replaced.
        ui.removeCallbacksAndMessages(osd)
        if (ms > 0) ui.postAtTime({ osd.visibility = View.GONE }, osd, SystemClock.uptimeMillis() + ms)
    }

    private fun ok() {
        if (typed.isNotEmpty()) goTyped()
        else if (live) guide()
        else {
            player.playWhenReady = !player.playWhenReady
            say("${cur.title}\n${clock(pos())} / ${clock(dur())}", if (player.playWhenReady) 4000 else 0)
        }
    }

    private fun typeDigit(d: Int) {
        ui.removeCallbacks(typedGo)
        // 0 with nothing typed goes back to the previously watched channel, as in LiveScreen.
        if (d == 0 && typed.isEmpty()) {
            val prev = LastChannel.prev(cur.isRadio)
            allLive.firstOrNull { it.chId == prev }?.let { open(it) }
                ?: say("No previous ${if (cur.isRadio) "station" else "channel"} yet")
            return
        }
        // Up to 4 digits; the number opens at the fourth, on OK or 2 s after the last digit.
        typed += d; say(typed, 0)
        if (typed.length >= 4) goTyped() else ui.postDelayed(typedGo, 2000)
    }

    private fun goTyped() {
        ui.removeCallbacks(typedGo)
        val n = typed.toIntOrNull(); typed = ""
        allLive.firstOrNull { it.num == n }?.let { open(it) } ?: say("No channel $n")
    }

    /** A channel from allLive: zapping goes on through allLive when the list played lacks it. */
    private fun open(ch: Item) {
        if (ch !in items) items = allLive
        go(items.indexOf(ch))
    }

    /** The guide panel: the live channel's programmes, a past archived show plays as catch-up. */
    private fun guide() {
        val id = items[index].chId ?: return
        epg = emptyList()
        panel.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, listOf("…"))
        panel.visibility = View.VISIBLE; panel.requestFocus()
        lifecycleScope.launch {
            // login() sets the server's time zone, which catch-up URLs are built in.
            runCatching { xt.login() }
            // The archive table marks what can be watched again; without one, the short guide.
            epg = loadAllEpg(id).ifEmpty { loadListEpg(id) }
            val now = System.currentTimeMillis() / 1000
            val on = epg.indexOfFirst { it.end > now }
            val rec = epg.getOrNull(on)?.takeIf { it.start <= now && Recordings.has(id, it.start) }
            val f = SimpleDateFormat("EEE HH:mm", Locale.getDefault())
            panel.adapter = ArrayAdapter(this@PlayerActivity, android.R.layout.simple_list_item_1,
                listOf(if (rec != null) "■  Stop recording “${rec.title}”" else "●  Record the show on now") +
                    epg.map { "${if (it.archive && it.end <= now) "▶" else "   "}  ${f.format(Date(it.start * 1000))}  ${it.title}" })
            // The list opens at the show on now.
            panel.setSelection(on + 1)
        }
    }

    private fun pick(i: Int) {
        val ch = items[index]
        val id = ch.chId ?: return
        if (i == 0) { recordNow(ch, id); return }
        val p = epg.getOrNull(i - 1) ?: return
        val now = System.currentTimeMillis() / 1000
        panel.visibility = View.GONE
        if (p.archive && p.end <= now)
            start(Item("cs:$id:${p.start}", "${ch.title} · ${p.title}", false, poster = ch.poster,
                overrideUrl = xt.catchup(id, p.start, p.end)))
        // The show on now, while catch-up plays: back to the channel.
        else if (p.start <= now && cur != ch) go(index)
    }

    /** Records the show on now, or stops its recording when there is one. */
    private fun recordNow(ch: Item, id: Int) = lifecycleScope.launch {
        val now = System.currentTimeMillis() / 1000
        val p = recordNowEpg(id).firstOrNull { it.start <= now && now < it.end }
        panel.visibility = View.GONE
        say(when {
            p == null -> "No guide for ${ch.title}: nothing to record"
            Recordings.has(id, p.start) -> {
                Rec.cancel(this@PlayerActivity, "$id:${p.start}"); "Recording of “${p.title}” stopped"
            }
            else -> Rec.schedule(this@PlayerActivity,
                Recording(id, ch.title, ch.poster, p.title, p.description, p.start, p.end))
                ?: "Recording “${p.title}”"
        })
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            // The open guide panel takes the D-pad; Back closes it.
            if (panel.visibility == View.VISIBLE) {
                if (event.keyCode == KeyEvent.KEYCODE_BACK) { panel.visibility = View.GONE; return true }
                return super.dispatchKeyEvent(event)
            }
            val d = digitOf(event.keyCode)
            if (d >= 0 && live) { typeDigit(d); return true }
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> if (live) { zap(1); return true }
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> if (live) { zap(-1); return true }
                // Seek back 10 s and forward 30 s, LivePlayer's increments.
                KeyEvent.KEYCODE_DPAD_LEFT -> if (cur.chId == null) { seek(pos() - 10_000); return true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> if (cur.chId == null) { seek(pos() + 30_000); return true }
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> { ok(); return true }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onStart() {
        super.onStart()
        Rec.watching = true
        // RecService asks before a recording takes the last screen; yes stops playback and leaves.
        Rec.askViewer = { r, answer ->
            AlertDialog.Builder(this)
                .setMessage("“${r.title}” on ${r.chName} needs the screen — stop watching?")
                .setPositiveButton("Stop watching") { _, _ ->
                    if (shared) LivePlayer.stop() else player.stop()
                    answer(true); finish()
                }
                .setNegativeButton("Keep watching") { _, _ -> answer(false) }
                .show()
        }
        if (::player.isInitialized) player.playWhenReady = true
    }

    override fun onStop() {
        if (::player.isInitialized) {
            Resume(this).save(cur.key, pos(), dur())
            // Leaving live TV on the shared player keeps it playing, for LiveScreen to adopt.
            if (!(shared && isFinishing)) player.playWhenReady = false
        }
        Rec.watching = false; Rec.askViewer = null
        super.onStop()
    }

    override fun onDestroy() {
        ui.removeCallbacksAndMessages(null)
        if (::player.isInitialized) {
            player.removeListener(events)
            if (shared) { view.player = null; LivePlayer.inFullScreen = false } else player.release()
        }
        super.onDestroy()
    }
}
