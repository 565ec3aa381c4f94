/*
 * Draws one full-screen page of a vertical movie feed: a still image, the shared video player on
 * the current page only, gesture overlays, a caption with a favourite star and a progress track,
 * and a top bar with a back arrow and a page counter. FeedPageContent holds the list and the state
 * shared by every page, and its invoke extension is called with each page index. Reading the state
 * values during composition makes the pause glyph, error, star and progress redraw when they
 * change.
 */
package com.garsadex.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.garsadex.tv.data.Library
import com.garsadex.tv.data.Movie
import com.garsadex.tv.ui.CV

/**
 * Every page reads the same state objects, and cur decides which single page gets the player, the
 * pause glyph, the error and the progress fill.
 */
internal class FeedPageContent(
    private val list: List<Movie>,
    private val cur: Int,
    private val activity: VerticalActivity,
    private val lib: MutableIntState,
    private val paused: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val progress: MutableFloatState,
) {
    /**
     * Used as the pager's page content, so it runs once for each visible or prefetched index i.
     */
    @Composable
    operator fun PagerScope.invoke(i: Int) {
        // i must be a valid index into list, so the pager's page count has to match list.size.
        val m = list[i]
        Box(
            Modifier.fillMaxSize().background(Color.Black),
            contentAlignment = Alignment.TopStart,
        ) {
            // Still image of the page, drawn beneath the player.
            AsyncImage(
                model = m.icon.ifBlank { null }, contentDescription = null,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit,
            )
            // Only the current page hosts a PlayerView, so the shared activity.player is attached
            // to one view at a time. When cur moves, this view leaves composition and onRelease
            // detaches the player.
            if (i == cur) {
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { c -> PlayerView(c).apply {
                        // The built-in controls are off because taps go to the overlay Box drawn
                        // above the player.
                        useController = false; resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                        // Transparent shutter lets the still show through until the first frame;
                        // content is not kept across player resets.
                        setShutterBackgroundColor(0)
                        setKeepContentOnPlayerReset(false)
                        // The factory runs only when the view is created, so the player is bound
                        // once per time this page becomes current.
                        player = activity.player
                    } },
                    onRelease = { it.player = null },
                )
            }
            // Gestures over the video, keyed to the page index.
            Box(Modifier.fillMaxSize().pointerInput(i, cur) {
                // The overlay is composed after the player and still, so it sits on top and
                // receives touches over the video area. pointerInput(i, cur) restarts the handler
                // when the page index or the current page changes, so a page that becomes current
                // takes taps as the current one.
                toggleTapGestures(m, lib, i, cur, activity, paused)
            })
            // Reading paused.value here redraws the play glyph whenever pause is toggled.
            if (i == cur && paused.value) {
                Text("▶", Modifier.align(Alignment.Center), Color.White.copy(0.85f), fontSize = 72.sp)
            }
            // Playback error, shown only on the current page.
            if (i == cur) {
                // A null error draws nothing, and any non-null message is centred on the current
                // page.
                error.value?.let {
                    Text(it, Modifier.align(Alignment.Center)
                        .background(Color.Black.copy(0.7f), RoundedCornerShape(8.dp)).padding(16.dp),
                        color = CV.yellow, fontSize = 17.sp)
                }
            }
            // Bottom caption over a dark gradient: title (up to two lines, ellipsized) and the
            // favourite star, above system-nav padding.
            Column(
                Modifier.align(Alignment.BottomStart).fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(0.75f))))
                    .navigationBarsPadding().padding(16.dp, top = 40.dp, end = 16.dp, bottom = 14.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the title all the width the star does not use, so the star
                    // stays at the row's end.
                    Text(m.name, Modifier.weight(1f), color = Color.White, fontSize = 17.sp,
                        fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // Reading lib.intValue makes the star recompose when lib changes, so
                    // isFavorite is checked again. A negative value always shows an empty star.
                    val fav = lib.intValue >= 0 && Library.isFavorite("movie", m.id)
                    // The star has its own pointerInput, keyed by the movie id.
                    Text(if (fav) "★" else "☆", Modifier.pointerInput(m.id) { favoriteTapGestures(m, lib) }
                        .padding(start = 12.dp), color = if (fav) CV.yellow else Color.White, fontSize = 30.sp)
                }
                // Progress track: a dim full width with a yellow fill on the current page.
                Spacer(Modifier.height(10.dp))
                Box(Modifier.fillMaxWidth().height(3.dp).background(Color.White.copy(alpha = 0.25f))) {
                    if (i == cur) {
                        // The fill width is the fraction in progress, expected to be between 0 and
                        // 1. For example, 0.4 fills 40% of the track.
                        Box(Modifier.fillMaxWidth(progress.floatValue).fillMaxHeight().background(CV.yellow))
                    }
                }
            }
            // Top strip below the status bar: back arrow and "n / total".
            Row(Modifier.align(Alignment.TopStart).fillMaxWidth().statusBarsPadding().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // pointerInput(Unit) is never restarted, because finishTapGestures only needs the
                // activity.
                Text("‹", Modifier.pointerInput(Unit) { finishTapGestures(activity) }.padding(horizontal = 12.dp),
                    color = Color.White, fontSize = 34.sp)
                // This flexible spacer pushes the counter to the right edge.
                Spacer(Modifier.weight(1f))
                // i is zero-based, so the first of 12 pages reads "1 / 12".
                Text("${i + 1} / ${list.size}", Modifier.padding(end = 12.dp), color = Color.White.copy(0.7f), fontSize = 14.sp)
            }
        }
    }
}
