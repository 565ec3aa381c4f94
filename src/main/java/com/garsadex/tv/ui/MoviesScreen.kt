/*
 * The Movies tab. MoviesScreen browses VodCache.movies through moviesShown (category, search, year
 * chip, sort) as MovieGridItem posters; a poster pushes its movie onto the stack, and VodStack then
 * shows MovieDetails: the panel's movie info, play or resume, trailer, favourite, download and the
 * cast row, whose members open their actor page.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.garsadex.tv.PlayerActivity
import com.garsadex.tv.data.CastMember
import com.garsadex.tv.data.Category
import com.garsadex.tv.data.Download
import com.garsadex.tv.data.Downloads
import com.garsadex.tv.data.Library
import com.garsadex.tv.data.Movie
import com.garsadex.tv.data.MovieInfo
import com.garsadex.tv.data.Resume
import com.garsadex.tv.data.Vod
import com.garsadex.tv.data.VodCache
import com.garsadex.tv.data.Xtream

/** The lists moviesShown builds by id before the server categories. */
private val MOVIE_CATS = listOf(
    Category("", "All movies"), Category("__recent", "Recently added"),
    Category("__continue", "Continue watching"), Category("__watched", "Recently watched"),
    Category("__favs", "★ Favorites"),
)

/**
 * Builds the Movies tab's state and hands it to VodStack and VodBrowse. The filter values (cat, q,
 * yearIx, sort) are state held here, and shown turns them into the poster list. Any change to a
 * filter also scrolls the grid back to the top. The stack, the shared Resume and the refresh tick
 * go to VodStack, which also receives onPlay.
 */
@Composable
fun MoviesScreen(x: Xtream, onPlay: (List<PlayerActivity.Item>, Int, Long) -> Unit) {
    val ctx = LocalContext.current
    // One Resume per screen, shared by the grid items and VodStack, so both read the same saved
    // positions.
    val resume = remember { Resume(ctx) }
    val stack = remember { mutableStateListOf<Any>() }
    // "" is the id of "All movies" in MOVIE_CATS, so the tab opens on the whole catalog.
    val cat = remember { mutableStateOf("") }
    val q = remember { mutableStateOf("") }
    val yearIx = remember { mutableIntStateOf(0) }
    // An index into the sort labels given to VodBrowse below, so 0 is "Newest" and 3 is "Rating".
    val sort = remember { mutableIntStateOf(0) }
    val grid = rememberLazyGridState()
    val refresh = resumeTick()
    val lib = Library.version
    // vodLoad gives the load error, which goes to VodBrowse together with VodCache.movies == null.
    val error = vodLoad(x, "movies") { VodCache.ensureMovies(x) }
    // Favourites, recents and progress aren't state, so lib and refresh rebuild the list too.
    val shown = remember(lib, refresh) {
        // derivedStateOf reads the four filter states inside the lambda, so changing any of them
        // recomputes the list without rebuilding the remember. Before the catalog loads, orEmpty
        // gives an empty grid.
        derivedStateOf { moviesShown(VodCache.movies.orEmpty(), resume, cat.value, q.value, yearIx.intValue, sort.intValue) }
    }
    // This restarts whenever any filter key changes, so new results always start at the first
    // poster.
    LaunchedEffect(cat.value, q.value, yearIx.intValue, sort.intValue) { scrollToTop(grid) }
    VodStack(x, stack, resume, refresh, onPlay) {
        // The categories are ordered with the built-in lists first, then the server's categories,
        // then RELOAD last.
        VodBrowse(
            MOVIE_CATS + VodCache.movieCats.orEmpty() + RELOAD, cat, VodCache::reloadMovies, q, yearIx, sort,
            listOf("Newest", "A–Z", "Year", "Rating"), emptyList(), null, error, VodCache.movies == null, grid,
        ) {
            val list = shown.value
            // Keys are movie ids, which keeps focus and scroll on the same poster when the list is
            // rebuilt. Compose requires these keys to be unique within the grid.
            items(list.size, key = { list[it].id }) { i -> MovieGridItem(this, i, list, resume, lib, shown, stack) }
        }
    }
}

@Composable
internal fun MovieDetails(
    x: Xtream, m: Movie, resume: Resume, refresh: Int,
    onPlay: (List<PlayerActivity.Item>, Int, Long) -> Unit, fromActor: Boolean, onActor: (CastMember) -> Unit,
) {
    val ctx = LocalContext.current
    // Keying on m.id clears the previous movie's info and cast when another movie opens.
    var info by remember(m.id) { mutableStateOf<MovieInfo?>(null) }
    var cast by remember(m.id) { mutableStateOf<List<CastMember>>(emptyList()) }
    // The cast is fetched only after movieInfo returns, one request after the other.
    LaunchedEffect(m.id) { info = x.movieInfo(m.id); cast = x.cast("movie", m.id) }
    // The same "m<id>" key identifies this movie in Resume, Downloads and each queue item.
    val key = "m${m.id}"
    val pos = remember(m.id, refresh) { resume.position(key) }
    // Reading Library.version makes the favourite chip redraw after toggleFavorite.
    val fav = Library.version >= 0 && Library.isFavorite("movie", m.id)
    // The download is looked up again each time Downloads.version changes, so the percent on the
    // chip moves.
    val dl = remember(Downloads.version) { Downloads.get(key) }
    val ask = remember { mutableStateOf<List<Download>?>(null) }
    val stop = remember { mutableStateOf<Download?>(null) }
    val dlMsg = remember { mutableStateOf<String?>(null) }
    // The list the poster was picked from plays on after it; a movie opened from an actor page
    // plays alone. A finished download plays from the box.
    val row = MovieRow.list.takeIf { m in it && !fromActor } ?: listOf(m)
    val queue = row.map {
        val k = "m${it.id}"
        PlayerActivity.Item(if (Downloads.playable(k) != null) "enc://$k" else x.movieUrl(it.id, it.ext), it.name, false, k, poster = it.icon)
    }
    // When the row falls back to listOf(m), ix is 0.
    val ix = row.indexOf(m)
    val i = info
    val actions = remember { FocusRequester() }
    Row(Modifier.fillMaxSize().padding(24.dp)) {
        AsyncImage(
            model = i?.poster.orEmpty().ifBlank { m.icon }.ifBlank { null }, contentDescription = null,
            modifier = Modifier.width(200.dp).aspectRatio(2f / 3f), contentScale = ContentScale.Crop,
        )
        Column(Modifier.weight(1f).padding(start = 24.dp).verticalScroll(rememberScrollState())) {
            Text(m.name, color = CV.text, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
            val meta = listOfNotNull(
                i?.released?.ifBlank { null }, i?.genre?.ifBlank { null }, i?.duration?.ifBlank { null },
                i?.rating?.takeIf { it > 0 }?.let { "★ $it" },
            )
            Text(meta.joinToString("  ·  "), color = CV.textDim, fontSize = 14.sp)
            if (i != null && i.plot.isNotBlank()) Text(i.plot, color = CV.text, fontSize = 15.sp, modifier = Modifier.padding(top = 12.dp))
            if (i != null && i.director.isNotBlank()) Text("Director: ${i.director}", color = CV.textDim, fontSize = 14.sp)
            Row(Modifier.padding(vertical = 16.dp).focusRequester(actions)) {
                // Like episodes, a position of a minute or less starts from the beginning.
                if (pos > 60_000) Chip("▶  Resume ${Vod.clock(pos)}", true) { onPlay(queue, ix, pos) }
                Chip(if (pos > 60_000) "Play from start" else "▶  Play", pos <= 60_000, PlayClick(onPlay, queue, ix))
                if (i != null && i.trailer.isNotBlank()) Chip("Trailer", false) { Vod.openTrailer(ctx, i.trailer) }
                Chip(if (fav) "★  Favorite" else "☆  Favorite", fav) { Library.toggleFavorite("movie", m.id) }
                // The same three cases as an episode's download mark.
                Chip(when { dl == null -> "⬇  Download"; dl.state == "done" -> "✓  Downloaded"; dl.state == "fail" -> "⚠  Download"
                            else -> "⬇  ${dl.percent}%" }, false) {
                    when {
                        // With no download, or a failed one, the user is asked to confirm a
                        // one-item list before anything starts.
                        dl == null || dl.state == "fail" -> ask.value = listOf(Download(key, m.name, m.icon, m.ext))
                        dl.state == "done" -> dlMsg.value = "This movie is downloaded - it plays from this box."
                        else -> stop.value = dl
                    }
                }
            }
            if (cast.isNotEmpty()) LazyRow {
                items(cast.size) { c -> CastRowItem(cast, onActor, null)(this, c) }
            }
        }
    }
    // Focus moves to the action row once per movie. runCatching covers the case where the
    // requester is not yet attached, since requestFocus throws then.
    LaunchedEffect(m.id) { runCatching { actions.requestFocus() } }
    // Shows the dialog for whichever of ask, stop or dlMsg has been set.
    VodDialogs(ask, stop, dlMsg)
}
