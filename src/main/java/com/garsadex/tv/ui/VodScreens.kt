/*
 * The parts the movie and series screens share. VodStack shows the page on top of a screen's
 * navigation stack (a Movie, a Series or a CastMember) or, when the stack is empty, the browse
 * layout; Back pops one page. VodBrowse is that layout: the category column, then search, year,
 * genre and sort chips over the poster grid. vodLoad fetches a catalog, resumeTick moves each time
 * the screen resumes (Resume isn't observable, so progress is read again on it), and VodDialogs
 * holds the download confirm, cancel and message of the details pages.
 */
package com.garsadex.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.garsadex.tv.PlayerActivity
import com.garsadex.tv.data.CastMember
import com.garsadex.tv.data.Category
import com.garsadex.tv.data.Download
import com.garsadex.tv.data.LoginRefused
import com.garsadex.tv.data.Movie
import com.garsadex.tv.data.Resume
import com.garsadex.tv.data.Series
import com.garsadex.tv.data.Session
import com.garsadex.tv.data.VodCache
import com.garsadex.tv.data.Xtream
import kotlinx.coroutines.delay

/** The last category row; CategoryItem dims it, and a click reloads the list instead of filtering. */
internal val RELOAD = Category("__reload", "⟳  Reload list")

/** Shows the page on top of the stack, or browse when it is empty; Back pops one page. */
@Composable
internal fun VodStack(
    x: Xtream, stack: SnapshotStateList<Any>, resume: Resume, refresh: Int,
    onPlay: (List<PlayerActivity.Item>, Int, Long) -> Unit, browse: @Composable () -> Unit,
) {
    BackHandler(stack.isNotEmpty()) { stack.removeAt(stack.lastIndex) }
    // An actor page pushes movies and series alike, so each screen renders every kind of page.
    when (val top = stack.lastOrNull()) {
        is Movie -> MovieDetails(x, top, resume, refresh, onPlay, stack.getOrNull(stack.lastIndex - 1) is CastMember) { stack.add(it) }
        is Series -> SeriesDetails(x, top, resume, refresh, onPlay) { stack.add(it) }
        is CastMember -> ActorPage(x, top, { stack.add(it) }, { pushSeries(stack, it) })
        else -> browse()
    }
}

/** Runs load on open and on every VodCache tick (a reload); returns the error to show, or null. */
@Composable
internal fun vodLoad(x: Xtream, what: String, load: suspend () -> Unit): String? {
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(x, VodCache.refreshTick) {
        error = try { load(); null } catch (e: LoginRefused) {
            // A refreshed session swaps x, which runs this again; otherwise back to sign-in.
            if (Session.refresh?.invoke() != true) Session.signOut?.invoke()
            null
        } catch (e: Exception) {
            "Could not load $what: ${e.message}"
        }
    }
    return error
}

/** Counts the screen's resumes, for instance on the way back from the player. */
@Composable
internal fun resumeTick(): Int {
    var n by remember { mutableIntStateOf(0) }
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        val obs = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) n++ }
        owner.lifecycle.addObserver(obs)
        ObserverDisposable(owner, obs)
    }
    return n
}

/**
 * Categories on the left; on the right the search field, the year chips, the genre chips (when
 * genres is not empty, "" first for all), the sort chips and the grid, or the loading or error
 * state in its place.
 */
@Composable
internal fun VodBrowse(
    cats: List<Category>, cat: MutableState<String>, onReload: () -> Unit,
    q: MutableState<String>, yearIx: MutableIntState, sort: MutableIntState, sorts: List<String>,
    genres: List<String>, genre: MutableState<String>?, error: String?, loading: Boolean,
    grid: LazyGridState, content: LazyGridScope.() -> Unit,
) {
    Row(Modifier.fillMaxSize()) {
        val first = remember { FocusRequester() }
        val startAt = cats.indexOfFirst { it.id == cat.value }.coerceAtLeast(0)
        LazyColumn(Modifier.width(220.dp).fillMaxHeight().padding(8.dp)) {
            items(cats.size) { i ->
                CategoryItem(cats, i, cat.value, { if (it == RELOAD.id) onReload() else cat.value = it }, startAt, first)
            }
        }
        // Lands on the chosen category when the screen opens and when it comes back from a page.
        LaunchedEffect(loading) { requestFirstCatFocus(first) }
        Column(Modifier.weight(1f).padding(8.dp)) {
            OutlinedTextField(
                value = q.value, onValueChange = { q.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Search", color = CV.textDim) },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = CV.yellow, unfocusedBorderColor = CV.textDim,
                    focusedTextColor = CV.text, unfocusedTextColor = CV.text, cursorColor = CV.yellow,
                ),
            )
            LazyRow(Modifier.padding(top = 6.dp)) {
                items(yearChips.size) { i -> with(YearChipItem(yearChips, yearIx.intValue) { yearIx.intValue = it }) { Content(i) } }
            }
            if (genres.isNotEmpty() && genre != null) LazyRow(Modifier.padding(top = 6.dp)) {
                items(genres.size) { i -> with(GenreChipItem(genres, genre.value) { genre.value = it }) { Content(i) } }
            }
            Row(Modifier.padding(vertical = 6.dp)) {
                sorts.forEachIndexed { i, s -> Chip(s, i == sort.intValue) { sort.intValue = i } }
            }
            when {
                error != null -> Column {
                    Text(error, color = CV.yellow, fontSize = 16.sp)
                    Text("⟳  Try again", color = CV.text, fontSize = 18.sp,
                        modifier = Modifier.padding(top = 12.dp).tvClickable(onClick = onReload).padding(horizontal = 20.dp, vertical = 10.dp))
                }
                loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = CV.yellow)
                }
                else -> LazyVerticalGrid(GridCells.Adaptive(140.dp), Modifier.fillMaxSize(), grid, content = content)
            }
        }
    }
}

/** The download dialogs of a details page and its message, which clears itself after 3.5 s. */
@Composable
internal fun VodDialogs(ask: MutableState<List<Download>?>, stop: MutableState<Download?>, dlMsg: MutableState<String?>) {
    ask.value?.let { DlConfirm(it) { m -> ask.value = null; dlMsg.value = m } }
    stop.value?.let { DlCancel(it) { m -> stop.value = null; dlMsg.value = m } }
    dlMsg.value?.let { m ->
        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.BottomCenter) {
            Text(m, color = CV.text, fontSize = 16.sp,
                modifier = Modifier.background(CV.surfaceHi).padding(horizontal = 20.dp, vertical = 10.dp))
        }
        LaunchedEffect(m) { delay(3500); dlMsg.value = null }
    }
}
