/*
 * Shows two channels side by side, each pane playing its own stream, with only the active pane's
 * audio turned up. Each Pane owns an ExoPlayer, a PlayerView and a caption label. Retry and
 * caption-hiding work is scheduled on the shared main-thread handler `ui`. The channel list in the
 * companion must be filled before launch, or onCreate finishes at once. All input is handled at
 * the activity level: remote keys and taps pick the audible pane, change its channel, or switch
 * one pane to full width.
 */
package com.garsadex.tv

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.garsadex.tv.rec.Rec

/**
 * Multi-View — two channels side by side on one screen. Each pane runs its
 * own stream; only the active pane is heard.
 */
class MultiViewActivity : Activity() {

    /**
     * Static launch parameters, read once in onCreate. `first` and `second` are clamped to the
     * list's range there, so with a one-channel list both panes play channel 0.
     */
    companion object {
        /** channels to choose from, and the starting channel of each pane */
        var channels: List<PlayerActivity.Item> = emptyList()
        var first = 0
        var second = 1
    }

    /**
     * One side of the split screen. `index` points into `channels` and is changed only by zap,
     * which wraps it around the list.
     */
    private inner class Pane(var index: Int) {
        val player: ExoPlayer
        val view: PlayerView
        val label: TextView
        val frame: FrameLayout
        fun name() = channels.getOrNull(index)?.title ?: ""

        /**
         * Shared by the error and ended handlers below, and reset to 0 by STATE_READY and by zap.
         * A stream that keeps ending therefore also uses up the error budget.
         */
        var retries = 0

        init {
            // Decoder extensions enabled, with fallback to other decoders.
            val renderers = DefaultRenderersFactory(this@MultiViewActivity)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                .setEnableDecoderFallback(true)
            val http = DefaultHttpDataSource.Factory()
                .setUserAgent("GarsaDex/1.0")
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(10_000)
                .setReadTimeoutMs(20_000)
            player = ExoPlayer.Builder(this@MultiViewActivity, renderers)
                .setMediaSourceFactory(DefaultMediaSourceFactory(http))
                .build()
            view = PlayerView(this@MultiViewActivity).apply {
                this.player = this@Pane.player; useController = false
                // The view takes no focus, so D-pad keys are left to dispatchKeyEvent rather than
                // landing on the player view.
                isFocusable = false; descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                setBackgroundColor(Color.BLACK)
            }
            label = TextView(this@MultiViewActivity).apply {
                textSize = 18f; setTextColor(0xFFF8F000.toInt())
                setBackgroundColor(0xB0000000.toInt()); setPadding(20, 10, 20, 10)
            }
            frame = FrameLayout(this@MultiViewActivity).apply {
                addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                addView(label, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    gravity = Gravity.TOP or Gravity.START; setMargins(16, 16, 0, 0)
                })
                setOnClickListener { setActive(this@Pane) } // touch: make this the sound screen
            }
            player.addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    // This is null unless the failure is an HTTP status error, so only a 401 or
                    // 403 response gets the plan-limit message.
                    val code = (error.cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode
                    // The post-increment lets errors at retries 0, 1 and 2 retry after 1.5 s. The
                    // fourth error shows a message, and the 0 duration keeps it on screen.
                    if (retries++ < 3) ui.postDelayed({ play() }, 1500)
                    else say(
                        if (code == 401 || code == 403)
                            "${name()}\nThe server refused this screen.\nYour plan may allow only 1 screen at a time."
                        else "${name()}\nNot available right now", 0)
                }
                override fun onPlaybackStateChanged(state: Int) {
                    if (state == Player.STATE_READY) retries = 0
                    // A live stream that reports ENDED is restarted after 0.5 s, up to five times
                    // before it reaches READY again.
                    if (state == Player.STATE_ENDED && retries++ < 5) ui.postDelayed({ play() }, 500)
                }
                // If none of the stream's video groups is supported on this
                // device, the pane would stay black without an error.
                // Show a message instead.
                override fun onTracksChanged(tracks: Tracks) {
                    val videoGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }
                    // No video groups (audio only, or tracks not yet known) is not treated as a
                    // failure.
                    if (videoGroups.isEmpty()) return
                    if (videoGroups.any { it.isSupported }) return
                    say("${name()}\nThis channel's picture can't be shown in Multi-View on this device.", 0)
                }
            })
        }
        fun play() {
            // An index outside the list leaves the player as it is.
            val url = channels.getOrNull(index)?.url ?: return
            player.setMediaItem(MediaItem.fromUri(url)); player.prepare(); player.playWhenReady = true
        }
        fun zap(dir: Int) {
            if (channels.isEmpty()) return
            // Adding the list size keeps the result non-negative for dir = -1. For example, with 5
            // channels, index 0 and dir -1, the result is (0 - 1 + 5) % 5 = 4.
            index = (index + dir + channels.size) % channels.size
            retries = 0; play(); say(name())
        }
        fun say(t: String, ms: Long = 4000) {
            label.text = t; label.visibility = View.VISIBLE
            // The pane itself is the callback token, so this cancels only this pane's pending hide
            // and restarts the timer. A ms of 0 leaves the text up until the next say.
            ui.removeCallbacksAndMessages(this)
            if (ms > 0) ui.postAtTime({ label.visibility = View.GONE }, this, SystemClock.uptimeMillis() + ms)
        }
    }

    private lateinit var panes: List<Pane>
    private lateinit var row: LinearLayout
    private lateinit var hint: TextView
    /**
     * Position in `panes` of the pane whose audio is on; the D-pad keys and full-screen mode act
     * on it.
     */
    private var active = 0
    private var full = false
    private val ui = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (channels.isEmpty()) { finish(); return }
        // Clamping keeps an out-of-range start index from reaching the list lookups.
        panes = listOf(Pane(first.coerceIn(channels.indices)), Pane(second.coerceIn(channels.indices)))
        row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Color.BLACK)
            panes.forEachIndexed { i, p ->
                addView(p.frame, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
                    // Only the inner edges get a 6 px margin, leaving a 12 px black gap between
                    // the panes.
                    setMargins(if (i == 0) 0 else 6, 0, if (i == 0) 6 else 0, 0)
                })
            }
        }
        hint = TextView(this).apply {
            text = "◀ ▶  choose the screen you hear     ▲ ▼  change its channel     OK  full screen     Back  close"
            textSize = 15f; setTextColor(Color.WHITE); setBackgroundColor(0xB0000000.toInt())
            setPadding(24, 10, 24, 10); gravity = Gravity.CENTER
        }
        setContentView(FrameLayout(this).apply {
            addView(row, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(hint, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL; setMargins(0, 0, 0, 30)
            })
        })
        // This is posted without a token, so only the removeCallbacksAndMessages(null) in
        // onDestroy can cancel it.
        ui.postDelayed({ hint.visibility = View.GONE }, 8000)
        // Each pane starts playing and shows its name for 4 s. setActive then replaces the left
        // caption with the speaker caption for 2.5 s.
        panes.forEach { it.play(); it.say(it.name()) }
        setActive(panes[0])
    }

    private fun setActive(p: Pane) {
        active = panes.indexOf(p)
        panes.forEachIndexed { i, pane ->
            pane.player.volume = if (i == active) 1f else 0f
            // A 6 px yellow border marks the active pane; the other pane gets a zero-width stroke.
            pane.frame.foreground = GradientDrawable().apply {
                setStroke(if (i == active) 6 else 0, 0xFFF8F000.toInt()); setColor(Color.TRANSPARENT)
            }
        }
        p.say("🔊  ${p.name()}", 2500)
    }
    private fun toggleFull() {
        full = !full
        // Hiding the other frame lets the active frame, with weight 1, take the full row width.
        // Toggling again shows both frames.
        panes.forEachIndexed { i, p -> p.frame.visibility = if (full && i != active) View.GONE else View.VISIBLE }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // In split view every finger lift is taken here and chooses a pane by which half of the
        // row it falls in. Returning true keeps the event from reaching child views. In
        // full-screen mode touches pass through to the children.
        if (ev.action == MotionEvent.ACTION_UP && !full) {
            setActive(if (ev.x < row.width / 2f) panes[0] else panes[1])
            return true
        }
        return super.dispatchTouchEvent(ev)
    }
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            val p = panes[active]
            when (event.keyCode) {
                // In full-screen mode left and right are swallowed, so the hidden pane cannot
                // become the audible one.
                KeyEvent.KEYCODE_DPAD_LEFT -> { if (!full) setActive(panes[0]); return true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { if (!full) setActive(panes[1]); return true }
                KeyEvent.KEYCODE_DPAD_UP -> { p.zap(1); return true }
                KeyEvent.KEYCODE_DPAD_DOWN -> { p.zap(-1); return true }
                KeyEvent.KEYCODE_CHANNEL_UP -> { p.zap(1); return true }
                KeyEvent.KEYCODE_CHANNEL_DOWN -> { p.zap(-1); return true }
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> { toggleFull(); return true }
                // Back first leaves full-screen mode. Otherwise it falls through to the default
                // handling, which closes the activity.
                KeyEvent.KEYCODE_BACK -> { if (full) { toggleFull(); return true } }
            }
        }
        return super.dispatchKeyEvent(event)
    }
    /**
     * The isInitialized checks cover the case where onCreate finished early with an empty channel
     * list. While shown, the two streams count as a screen in use for recordings and downloads.
     */
    override fun onStop() { super.onStop(); if (::panes.isInitialized) panes.forEach { it.player.pause() }; Rec.watching = false }
    override fun onStart() { super.onStart(); Rec.watching = true; if (::panes.isInitialized) panes.forEach { it.player.play() } }
    /**
     * Clearing every pending callback first stops retry posts from calling play on players that
     * are about to be released.
     */
    override fun onDestroy() { ui.removeCallbacksAndMessages(null); if (::panes.isInitialized) panes.forEach { it.player.release() }; super.onDestroy() }
}
