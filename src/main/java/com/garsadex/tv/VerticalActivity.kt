/*
 * Plays a list of movies as a full-screen vertical swipe feed, one movie per page. onCreate takes
 * the Xtream client and the movie list from the companion, builds one ExoPlayer that reads through
 * a shared disk cache, and passes the list to Feed. Feed drives that single player: when a page
 * settles it loads that movie, it polls the position for the progress line, and once the clip is
 * buffered to its end it calls fetchAhead to write the start of the next movie into the same
 * cache. The lifecycle callbacks pause, resume and release the player. OpenVertical, the Vertical
 * tab, fills the companion and starts the activity.
 */
package com.garsadex.tv

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.garsadex.tv.data.Library
import com.garsadex.tv.data.Movie
import com.garsadex.tv.data.Vertical
import com.garsadex.tv.data.VodCache
import com.garsadex.tv.data.Xtream
import com.garsadex.tv.rec.Rec
import com.garsadex.tv.ui.CV
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The Vertical tab: starts the feed over the movies of the vertical categories, at the clip
 * watched last, or at the first when that one is gone.
 */
@Composable
fun OpenVertical(x: Xtream) {
    val ctx = LocalContext.current
    LaunchedEffect(x) {
        // A failed fetch keeps the cached list; with no clips the feed closes at once.
        runCatching { VodCache.ensureMovies(x) }
        VerticalActivity.x = x
        VerticalActivity.items = Vertical.list(VodCache.movies, VodCache.movieCats)
        val i = VerticalActivity.items.indexOfFirst { it.id == Vertical.lastId(ctx) }
        ctx.startActivity(Intent(ctx, VerticalActivity::class.java).putExtra("index", i.coerceAtLeast(0)))
    }
}

class VerticalActivity : ComponentActivity() {

    companion object {
        /**
         * Set by the caller before this activity starts. onCreate finishes at once if x is null or
         * items is empty.
         */
        var x: Xtream? = null
        var items: List<Movie> = emptyList()

        // One process-wide cache for the feed's pre-roll, LRU-capped at 300 MB.
        private var cache: SimpleCache? = null
        /**
         * 4 * 1024 * 1024 = 4,194,304 bytes. This is the length fetchAhead asks CacheWriter to
         * store for the next movie.
         */
        private const val AHEAD = 4L * 1024 * 1024   // 4 MB pre-roll of the next clip

        /**
         * Builds the cache on the first call and returns the same instance afterwards, so the
         * player and fetchAhead share one store under cacheDir/vertical. Media3's SimpleCache
         * locks its folder to a single instance, which is why the cache is kept per process and
         * not per activity.
         */
        fun cache(ctx: Context) = cache ?: SimpleCache(
            File(ctx.cacheDir, "vertical"),
            LeastRecentlyUsedCacheEvictor(300L * 1024 * 1024),
            StandaloneDatabaseProvider(ctx.applicationContext)
        ).also { cache = it }
    }

    /**
     * The one player shared by every page. It is created in onCreate, and the lifecycle methods
     * check isInitialized because onCreate can finish before building it.
     */
    lateinit var player: ExoPlayer
    /**
     * Reads from the shared cache and falls back to HTTP. Both the player's media source and
     * fetchAhead use it, so bytes written ahead are the bytes the player later reads.
     */
    private lateinit var src: CacheDataSource.Factory
    /**
     * Handles to the running pre-fetch, kept so that a new fetch, a page change or onDestroy can
     * stop it.
     */
    private var ahead: Job? = null
    private var aheadWriter: CacheWriter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashLog.install(this)
        // Copied into locals so that the null and empty checks smart-cast and stay valid for the
        // rest of onCreate.
        val xt = x; val list = items
        if (xt == null || list.isEmpty()) { finish(); return }

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Feed reads favourites and writes recents through Library, so Library must be initialised
        // before setContent.
        Library.init(this)

        // Allows redirects that switch between http and https. Connecting times out after 10 s and
        // reading after 20 s.
        val upstream = DefaultHttpDataSource.Factory()
            .setUserAgent("GarsaDex/1.0")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(10_000).setReadTimeoutMs(20_000)
        // With FLAG_IGNORE_CACHE_ON_ERROR, a failed cache read makes the source fall back to the
        // network for the rest of that request instead of failing playback.
        src = CacheDataSource.Factory()
            .setCache(cache(this))
            .setUpstreamDataSourceFactory(upstream)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

        // The arguments are min buffer, max buffer, buffer for playback and buffer after rebuffer,
        // in ms. Playback starts after 0.5 s is buffered (1 s after a stall), and loading
        // continues up to 180 s ahead. Because time is not prioritised over size, loading also
        // stops at 64 MB, even when less than 3 minutes is buffered.
        val load = DefaultLoadControl.Builder()
            .setBufferDurationsMs(180_000, 180_000, 500, 1_000)   // 3-min forward buffer per clip
            .setTargetBufferBytes(64 * 1024 * 1024)               // 64 MB per clip
            .setPrioritizeTimeOverSizeThresholds(false)
            .build()

        // Extension renderers are enabled, and decoder fallback lets the player try another
        // decoder when the first one fails to initialise.
        player = ExoPlayer.Builder(this, DefaultRenderersFactory(this)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            .setEnableDecoderFallback(true))
            .setMediaSourceFactory(DefaultMediaSourceFactory(src))
            .setLoadControl(load)
            .build()

        val start = intent.getIntExtra("index", 0).coerceIn(0, list.size - 1)

        setContent { Feed(xt, list, start) }
    }

    /**
     * The player and fetchAhead build the URL the same way, so both use the same URI. The cache
     * keys its data by that URI by default, which is what lets the pre-fetched bytes be found.
     */
    private fun url(xt: Xtream, m: Movie) = xt.movieUrl(m.id, m.ext)

    // Writes the first AHEAD bytes of the next movie into the cache the player reads,
    // so playback starts quickly when the user swipes to it.
    private fun fetchAhead(xt: Xtream, m: Movie?) {
        // Stops the previous pre-fetch before starting a new one. A null movie, as on the last
        // page, only stops it.
        ahead?.cancel(); aheadWriter?.cancel(); aheadWriter = null
        if (m == null) return
        // Runs on the IO dispatcher because CacheWriter.cache() blocks until the requested bytes
        // are written.
        ahead = launchIo {
            // runCatching catches both failures and the exception thrown when the writer is
            // cancelled, so a stopped or failed pre-fetch ends without an error.
            runCatching {
                val ds = src.createDataSource()
                val spec = DataSpec.Builder()
                    .setUri(Uri.parse(url(xt, m)))
                    .setPosition(0).setLength(AHEAD)
                    .build()
                // A null buffer lets CacheWriter allocate its own, and a null listener means no
                // progress reports.
                val w = CacheWriter(ds, spec, null, null)
                // Stored so that the main thread can cancel the blocking write directly, not only
                // the coroutine.
                aheadWriter = w
                w.cache()
            }
        }
    }

    /**
     * Each call launches in a new IO scope, so the returned Job is the only handle that can stop
     * the work.
     */
    private fun launchIo(block: suspend () -> Unit): Job =
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO)
            .launch { block() }

    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    private fun Feed(xt: Xtream, list: List<Movie>, initial: Int) {
        val pager = rememberPagerState(initial) { list.size }
        val scope = rememberCoroutineScope()
        // The state objects are kept too: the phone page and PlaybackListener take them as such.
        val pausedState = remember { mutableStateOf(false) }; var paused by pausedState
        val progressState = remember { mutableFloatStateOf(0f) }; var progress by progressState
        val errorState = remember { mutableStateOf<String?>(null) }; var error by errorState
        // Bumped by the phone page's favourite gestures, so its star redraws.
        val lib = remember { mutableIntStateOf(0) }
        val phone = remember { Vertical.isPhone(this@VerticalActivity) }
        var currentIdx by remember { mutableIntStateOf(0) }
        // settledPage changes only after the swipe animation stops, so the effects keyed on cur
        // restart once per landing and not during a drag.
        val cur = pager.settledPage

        // Whenever the user lands on a new page, play it.
        LaunchedEffect(cur) {
            // Stops any pre-fetch still writing, so the new page's load does not compete with it
            // for bandwidth.
            ahead?.cancel(); aheadWriter?.cancel()
            val m = list[cur]
            // Records the movie as last watched and as recent before playback starts.
            Vertical.setLast(this@VerticalActivity, m.id); Library.touchRecent("movie", m.id)
            error = null; paused = false; progress = 0f
            player.setMediaItem(MediaItem.fromUri(url(xt, m)))
            player.prepare(); player.playWhenReady = true
        }

        // Track progress; once the current item is buffered to its end, warm the next one.
        LaunchedEffect(cur) {
            // Makes fetchAhead run at most once per page. The effect restarts when cur changes,
            // which resets the flag.
            var fetched = false
            while (true) {
                val dur = player.duration
                // Before the duration is known the player reports a negative value, so progress is
                // updated only when dur is positive. For example, 30,000 / 120,000 gives 0.25.
                if (dur > 0) progress = (player.currentPosition.toFloat() / dur).coerceIn(0f, 1f)
                // The next movie is warmed only after loading has stopped and the buffer reaches
                // within 500 ms of the end. With dur 120,000, a buffered position of 119,600
                // passes because it is at least 119,500.
                if (!fetched && dur > 0 && !player.isLoading &&
                    player.bufferedPosition >= dur - 500) {
                    // getOrNull returns null on the last page, and fetchAhead then only cancels.
                    fetchAhead(xt, list.getOrNull(cur + 1)); fetched = true
                }
                // Polls every 250 ms. The loop ends when the effect is cancelled by a page change
                // or when Feed leaves composition.
                delay(250)
            }
        }

        // On a playback error, show it and move to the next page after 4 s;
        // falling behind the live window just restarts playback.
        DisposableEffect(Unit) {
            // Registered once with key Unit and removed on dispose. It reads the pager and the
            // error state through their state objects, so it always sees current values.
            val l = object : Player.Listener {
                override fun onPlayerError(e: PlaybackException) {
                    if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                        // Falling behind the live window does not show an error. The player jumps
                        // to its default position and prepares again.
                        player.seekToDefaultPosition(); player.prepare(); return
                    }
                    // The text shown is capped at 120 characters.
                    error = (e.message ?: e.javaClass.simpleName).take(120)
                    // After 4 s the pager moves one page on from the page that failed, unless it is
                    // the last page or the user has left it meanwhile. That new settled page
                    // restarts the load effect, which clears the error.
                    val failed = pager.currentPage
                    scope.launch {
                        delay(4000)
                        if (pager.currentPage == failed && failed < list.size - 1) pager.animateScrollToPage(failed + 1)
                    }
                }
            }
            player.addListener(l); onDispose { player.removeListener(l) }
        }

        // The end of a clip moves the pager on (the last clip loops), and HTTP failures get a
        // readable message. Added after the listener above, so its message is the one shown.
        DisposableEffect(Unit) {
            val l = PlaybackListener(pager, list, scope, this@VerticalActivity, errorState)
            player.addListener(l); ListenerRemover(this@VerticalActivity, l)
        }

        // beyondViewportPageCount = 1 keeps the pages next to the current one composed, so their
        // overlays are ready during a swipe. Pages are keyed by movie id.
        VerticalPager(
            state = pager,
            modifier = Modifier.fillMaxSize().background(Color.Black),
            beyondViewportPageCount = 1,
            key = { list[it].id }
        ) { page ->
            // Phones get the touch page: back arrow, tap to pause, double-tap or star to favourite.
            if (phone) {
                with(FeedPageContent(list, cur, this@VerticalActivity, lib, pausedState, errorState, progressState)) { invoke(page) }
                return@VerticalPager
            }
            val m = list[page]
            // Only the settled page counts as active. Neighbour pages draw their overlays but get
            // no video and show empty progress.
            val active = page == cur
            // Track which page currently owns the player's surface.
            if (active && currentIdx != page) {
                currentIdx = page
            }
            // A tap toggles pause. A double tap seeks 10 s forward, capped at the duration.
            Box(Modifier.fillMaxSize()
                .combinedClickable(
                    onClick = { paused = !paused; player.playWhenReady = !paused },
                    onDoubleClick = { player.seekTo(
                        (player.currentPosition + 10_000).coerceAtMost(player.duration)) })
                .onKeyEvent { e ->
                    if (e.type != KeyEventType.KeyDown) false else when (e.key) {
                        Key.DirectionRight -> { player.seekTo(
                            (player.currentPosition + 10_000).coerceAtMost(player.duration))
                            true }
                        Key.DirectionLeft -> { player.seekTo(
                            (player.currentPosition - 10_000).coerceAtLeast(0))
                            true }
                        Key.DirectionCenter, Key.Enter -> {
                            paused = !paused; player.playWhenReady = !paused
                            true }
                        // Up and Down turn the page, as a swipe does on a phone; left to focus
                        // search, they only move the focus, which can leave the pager between two
                        // pages. The pager keeps the focused page composed when it scrolls off, so
                        // the key may reach a page that is not the current one: the move counts
                        // from currentPage.
                        Key.DirectionUp, Key.DirectionDown -> {
                            val to = pager.currentPage + if (e.key == Key.DirectionUp) -1 else 1
                            if (to in list.indices) scope.launch { pager.animateScrollToPage(to) }
                            true }
                        else -> false
                    }
                }) {
                // A PlayerView is created only on the active page, so a single view holds the
                // player at a time. update attaches the player to the view again on each
                // recomposition.
                if (active && currentIdx == page) AndroidView(factory = { c ->
                    PlayerView(c).apply {
                        setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)
                        useController = false  // vertical feed has its own minimal overlay
                    }
                }, Modifier.fillMaxSize(), update = { v -> v.player = player })
                // Darkens the top and bottom so the overlay text stays readable over the video.
                Box(Modifier.fillMaxSize().background(Brush.verticalGradient(
                    listOf(Color.Black.copy(alpha = .82f), Color.Black.copy(alpha = .0f),
                           Color.Black.copy(alpha = .0f), Color.Black.copy(alpha = .72f))
                )))
                // Progress hairline – thin, quiet, always present.
                Box(
                    Modifier.align(Alignment.BottomStart).fillMaxWidth()
                        .padding(bottom = 88.dp).height(2.dp)
                        .background(Color.White.copy(alpha = .12f))
                ) {
                    // The red bar's width is progress as a fraction, so 0.25 fills a quarter of
                    // the line. Inactive pages always show 0.
                    Box(Modifier.fillMaxWidth(if (active) progress else 0f)
                        .height(2.dp).background(CV.red))
                }
                Column(Modifier.align(Alignment.BottomStart).padding(start = 26.dp, bottom = 96.dp).fillMaxWidth(.7f)) {
                    // Finds the first standalone four-digit year from 1900 to 2099 in the name. If
                    // none is found, no badge is drawn.
                    val year = Regex("\\b(19|20)\\d{2}\\b").find(m.name)?.value
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (year != null) {
                            Box(Modifier.clip(RoundedCornerShape(4.dp))
                                .background(Color.White.copy(alpha = .12f))
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                                contentAlignment = Alignment.Center) {
                                Text(year, color = CV.textDim, fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold, letterSpacing = .8.sp)
                            }
                            Spacer(Modifier.width(8.dp))
                        }
                        if (list.size > 1) {
                            // "1 / N" – unobtrusive page counter.
                            Text("${page + 1} / ${list.size}", color = CV.textDim,
                                fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                                letterSpacing = .4.sp)
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // The title is the text before the first "(", so "Name (2019)" shows "Name ".
                    // A name without "(" is shown whole.
                    Text(m.name.substringBefore("("), color = Color.White, fontSize = 22.sp,
                        fontWeight = FontWeight.Bold, lineHeight = 26.sp,
                        maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                // Quiet right rail – affordances without chrome.
                Column(Modifier.align(Alignment.CenterEnd).padding(end = 18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    // A circular button that keeps its focus state locally. Focus brightens the
                    // background, and on tints the icon red and keeps the background lit.
                    @Composable fun Rail(icon: ImageVector, on: Boolean = false, onClick: () -> Unit) {
                        val f = remember { FocusRequester() }
                        var hot by remember { mutableStateOf(false) }
                        Box(Modifier.padding(vertical = 10.dp).size(44.dp).clip(CircleShape)
                            .background(if (hot) Color.White.copy(alpha = .22f)
                                        else Color.White.copy(alpha = if (on) .22f else .08f))
                            .focusRequester(f).onFocusChanged { hot = it.isFocused }
                            .focusable().clickable { onClick() },
                            contentAlignment = Alignment.Center) {
                            Icon(icon, null, tint = if (on) CV.red else Color.White.copy(alpha = .85f),
                                 modifier = Modifier.size(22.dp))
                        }
                    }
                    // The favourite state is read from Library when the page composes, and tapping
                    // toggles it under the movie id. Reading Library.version redraws the star after
                    // a toggle.
                    Rail(Icons.Default.Star, on = Library.version >= 0 && Library.isFavorite("movie", m.id), onClick = {
                        Library.toggleFavorite("movie", m.id) })
                }
                if (active) {
                    // The countdown expression evaluates to 4, matching the 4000 ms delay in the
                    // error listener.
                    if (error != null) Text("↷ skipping in ${((4000 - 1) / 1000) + 1}s  ·  $error",
                        color = CV.textDim, fontSize = 12.sp,
                        modifier = Modifier.align(Alignment.TopStart).padding(24.dp))
                }
                // When the active page is paused, it is dimmed and shows a large pause icon.
                if (active && paused) Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = .3f)),
                    contentAlignment = Alignment.Center) {
                    Icon(Icons.Default.Pause, null, tint = Color.White.copy(alpha = .9f), modifier = Modifier.size(76.dp))
                }
            }
        }
    }

    /**
     * Marks watching in Rec and resumes the player if it exists.
     */
    override fun onStart() { super.onStart(); Rec.watching = true; if (::player.isInitialized) player.playWhenReady = true }
    /**
     * Pauses before clearing the watching state and calling super.
     */
    override fun onStop() { if (::player.isInitialized) player.playWhenReady = false; Rec.watching = false; super.onStop() }
    /**
     * Stops the pre-fetch job and writer, then releases the player if it was created.
     */
    override fun onDestroy() { ahead?.cancel(); aheadWriter?.cancel(); if (::player.isInitialized) player.release(); super.onDestroy() }
}
