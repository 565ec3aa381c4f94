/*
 * The Series tab. SeriesScreen browses VodCache.series through shownSeries (category, search, year
 * and genre chips, sort) as SeriesGridItem posters; a poster pushes its series onto the stack, and
 * VodStack then shows SeriesDetails: season chips over the episode rows (play with resume,
 * download mark), trailer, favourite, "Download season" and the cast row.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.garsadex.tv.PlayerActivity
import com.garsadex.tv.data.CastMember
import com.garsadex.tv.data.Category
import com.garsadex.tv.data.Download
import com.garsadex.tv.data.Downloads
import com.garsadex.tv.data.Library
import com.garsadex.tv.data.Resume
import com.garsadex.tv.data.Series
import com.garsadex.tv.data.SeriesInfo
import com.garsadex.tv.data.Vod
import com.garsadex.tv.data.VodCache
import com.garsadex.tv.data.Xtream

/** The lists shownSeries builds by id before the server categories. */
private val SERIES_CATS = listOf(
    Category("", "All series"), Category("__recent", "Recently updated"),
    Category("__continue", "Continue watching"), Category("__favs", "★ Favorites"),
)

/**
 * The Series tab. The filter states are remembered here and read inside derivedStateOf, so a chip
 * click or a keystroke recomputes the list without a new remember key. onPlay is passed through
 * VodStack to the details pages unchanged.
 */
@Composable
fun SeriesScreen(x: Xtream, onPlay: (List<PlayerActivity.Item>, Int, Long) -> Unit) {
    val ctx = LocalContext.current
    val resume = remember { Resume(ctx) }
    // Holds the pages opened from the grid. Each is a Series, Movie or CastMember, and VodStack
    // renders the last one; an empty stack shows the browse layout.
    val stack = remember { mutableStateListOf<Any>() }
    // "" is the id of "All series" in SERIES_CATS, so the tab opens on the whole list.
    val cat = remember { mutableStateOf("") }
    val q = remember { mutableStateOf("") }
    // yearIx indexes yearChips, where 0 is "All years". sort indexes the labels given to VodBrowse
    // below: 0 "Updated", 1 "A–Z", 2 "Year", 3 "Rating".
    val yearIx = remember { mutableIntStateOf(0) }
    val genre = remember { mutableStateOf("") }
    val sort = remember { mutableIntStateOf(0) }
    val grid = rememberLazyGridState()
    // refresh goes up on each ON_RESUME, and lib follows Library.version. Both key the list below,
    // so resume progress and favourites are read again after playback.
    val refresh = resumeTick()
    val lib = Library.version
    // Null while loading and after a success. The spinner comes from VodCache.series still being
    // null, which is passed as loading.
    val error = vodLoad(x, "series") { VodCache.ensureSeries(x) }
    // Keyed on the VodCache.series reference, so a reload that assigns a new list rebuilds it. For
    // example, series tagged [Drama, Crime] and [Drama] give ["", "Crime", "Drama"], where "" is
    // the all-genres chip.
    val genres = remember(VodCache.series) { listOf("") + VodCache.series.orEmpty().flatMap { it.genres }.distinct().sorted() }
    // derivedStateOf only follows the snapshot state it reads. Keying the remember on lib and
    // refresh builds a new derived state, so shownSeries also runs again for changes it cannot
    // observe, such as resume progress.
    val shown = remember(lib, refresh) {
        derivedStateOf { shownSeries(resume, VodCache.series.orEmpty(), cat.value, q.value, yearIx.intValue, genre.value, sort.intValue) }
    }
    // Any change to a filter, the search or the sort scrolls the grid back to the first row, so
    // the new list starts in view.
    LaunchedEffect(cat.value, q.value, yearIx.intValue, genre.value, sort.intValue) { scrollToTop(grid) }
    VodStack(x, stack, resume, refresh, onPlay) {
        // The category column lists the fixed lists, then the server's categories, then RELOAD.
        // VodBrowse calls VodCache::reloadSeries for RELOAD's id instead of setting cat.
        VodBrowse(
            SERIES_CATS + VodCache.seriesCats.orEmpty() + RELOAD, cat, VodCache::reloadSeries, q, yearIx, sort,
            listOf("Updated", "A–Z", "Year", "Rating"), genres, genre, error, VodCache.series == null, grid,
        ) {
            // The series id is the lazy grid key, so ids must be unique within the shown list.
            // Focus and scroll position follow an item across re-sorting.
            val list = shown.value
            // SeriesGridItem gets the stack, so a click can push the series, and lib, so
            // favourites redraw.
            items(list.size, key = { list[it].id }) { i -> with(SeriesGridItem(list, lib, stack)) { invoke(i) } }
        }
    }
}

/**
 * The page for one series, shown while it is on top of the stack. onActor pushes a CastMember. The
 * states keyed on s.id start over when another series is pushed.
 */
@Composable
internal fun SeriesDetails(
    x: Xtream, s: Series, resume: Resume, refresh: Int,
    onPlay: (List<PlayerActivity.Item>, Int, Long) -> Unit, onActor: (CastMember) -> Unit,
) {
    val ctx = LocalContext.current
    // Null until seriesInfo answers. Until then allEps, seasons and eps are empty, and only the
    // header and an empty season row draw.
    var info by remember(s.id) { mutableStateOf<SeriesInfo?>(null) }
    var cast by remember(s.id) { mutableStateOf<List<CastMember>>(emptyList()) }
    val season = remember(s.id) { mutableStateOf<Int?>(null) }
    // Runs once per series id. A null answer becomes an empty SeriesInfo, so info still turns
    // non-null and the page leaves its loading state. The season is set before info, so the first
    // frame with episodes already shows the right season.
    LaunchedEffect(s.id) {
        val si = x.seriesInfo(s.id) ?: SeriesInfo(emptyList())
        // Opens on the season of the last played episode, else on the first season.
        val last = resume.lastEpisode(s.id)
        // For example, if the last played episode is found in season 3, the page opens on 3. If it
        // isn't found, the first season is used. With no seasons, season stays null and eps is
        // empty.
        season.value = si.episodes.firstOrNull { it.id == last }?.season ?: si.seasons.firstOrNull()
        info = si
        // Fetched after info is set, so the episode rows don't wait for the cast.
        cast = x.cast("series", s.id)
    }
    val firstFocus = remember { FocusRequester() }
    // When info arrives, focus moves to firstFocus, which is handed to EpisodeItem. runCatching
    // absorbs the throw when no node holds that requester, for example in an empty season.
    LaunchedEffect(info) { if (info != null) runCatching { firstFocus.requestFocus() } }
    // ask holds the downloads awaiting confirmation, stop holds the one to cancel, and dlMsg holds
    // the message. VodDialogs shows each one and clears it.
    val ask = remember { mutableStateOf<List<Download>?>(null) }
    val stop = remember { mutableStateOf<Download?>(null) }
    val dlMsg = remember { mutableStateOf<String?>(null) }
    // Keys the queue below, so an episode switches to its local URL after its download finishes.
    val dlv = Downloads.version
    val allEps = info?.episodes.orEmpty()
    // One item per episode of every season, so playback goes on into the next season; a finished
    // download plays from the box.
    val queue = remember(allEps, dlv) {
        allEps.map { e ->
            val k = "e${e.id}"
            PlayerActivity.Item(if (Downloads.playable(k) != null) "enc://$k" else x.episodeUrl(e.id, e.ext), e.title, false, k, s.id, s.cover)
        }
    }
    val seasons = info?.seasons.orEmpty()
    // Only the chosen season's rows. The queue spans allEps, so EpisodeItem gets both to find a
    // row's place in the queue.
    val eps = allEps.filter { it.season == season.value }
    // Read again on each resume, so the last-watched mark moves after playback.
    val lastId = remember(s.id, refresh) { resume.lastEpisode(s.id) }
    // Reading Library.version here ties fav to the version counter. A toggle that changes the
    // counter then redraws the star.
    val fav = Library.version >= 0 && Library.isFavorite("series", s.id)
    // The header, the cast and the season chips scroll with the episodes: on a TV's 540 dp a
    // fixed header left the episode rows no room.
    LazyColumn(Modifier.fillMaxSize().padding(24.dp)) {
        item("head") {
            Row {
                AsyncImage(
                    model = s.cover.ifBlank { null }, contentDescription = null,
                    modifier = Modifier.width(110.dp).aspectRatio(2f / 3f), contentScale = ContentScale.Crop,
                )
                Column(Modifier.weight(1f).padding(start = 20.dp)) {
                    Text(s.name, color = CV.text, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
                    // For example, year 2019, genre "Drama" and rating 8.1 give "2019  ·  Drama  ·
                    // ★ 8.1". A year or rating of 0 and a blank genre are left out.
                    val meta = listOfNotNull(s.year.takeIf { it > 0 }?.toString(), s.genre.ifBlank { null }, s.rating.takeIf { it > 0 }?.let { "★ $it" })
                    Text(meta.joinToString("  ·  "), color = CV.textDim, fontSize = 14.sp)
                    if (s.plot.isNotBlank()) Text(s.plot, color = CV.text, fontSize = 15.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                    Row(Modifier.padding(top = 10.dp)) {
                        if (s.trailer.isNotBlank()) Chip("Trailer", false) { Vod.openTrailer(ctx, s.trailer) }
                        Chip(if (fav) "★  Favorite" else "☆  Favorite", fav) { Library.toggleFavorite("series", s.id) }
                        // Offers only the shown season's episodes. Nothing starts until DlConfirm
                        // in VodDialogs answers.
                        if (eps.isNotEmpty()) Chip("⬇  Download season", false) { ask.value = eps.map { downloadItem(s, it) } }
                    }
                }
            }
        }
        if (cast.isNotEmpty()) item("cast") {
            LazyRow(Modifier.padding(top = 8.dp)) {
                items(cast.size) { c -> CastRowItem(cast, onActor, null)(this, c) }
            }
        }
        item("seasons") {
            LazyRow(Modifier.padding(vertical = 8.dp)) {
                // SeasonChip writes the chosen season into season, which refilters eps.
                items(seasons.size) { i -> with(SeasonChip(seasons, season)) { invoke(i) } }
            }
        }
        // Episode rows are keyed by episode id, so ids must be unique within a season.
        items(eps.size, key = { eps[it].id }) { i ->
            EpisodeItem(eps, i, resume, refresh, s, onPlay, queue, allEps, dlv, lastId, firstFocus, ask, dlMsg, stop)
        }
    }
    // Draws the confirm, cancel and message states that the episode rows and the "Download season"
    // chip set.
    VodDialogs(ask, stop, dlMsg)
}
