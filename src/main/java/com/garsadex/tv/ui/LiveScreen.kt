/*
 * Builds the live TV or radio browser. It loads channels and categories from `x`, drops channels
 * that fail the parental check, then narrows the list by the search text or the chosen tab into
 * `shown`. Focusing a row sets `hover`, which drives a delayed short-guide fetch. A first OK on a
 * wide screen sets `preview`, which drives the preview player effect, and a second OK hands the
 * list and index to `onPlay`. A lifecycle observer stops the preview when the screen stops and, on
 * start, restores the last channel through `focusTo`, `tick` and `wait`. Digit keys on the remote
 * collect into `typed` and jump to that channel number after a 2-second pause.
 */
package com.garsadex.tv.ui

import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.garsadex.tv.LivePlayer
import com.garsadex.tv.data.Category
import com.garsadex.tv.data.Channel
import com.garsadex.tv.data.EpgItem
import com.garsadex.tv.data.LastChannel
import com.garsadex.tv.data.Library
import com.garsadex.tv.data.LoginRefused
import com.garsadex.tv.data.Parental
import com.garsadex.tv.data.Recordings
import com.garsadex.tv.data.Session
import com.garsadex.tv.data.VodCache
import com.garsadex.tv.data.Xtream
import com.garsadex.tv.rec.Rec
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * ALL and ALL_RADIO share the empty id, which the `shown` branch treats as the whole visible list.
 */
private val ALL = Category("", "All channels")
/**
 * These tab ids are matched in `shown` before any server category id, so their rows are built from
 * the Library id lists instead of `categoryId`.
 */
private val FAVS = Category("__favs", "★ Favorites")
private val WATCHED = Category("__watched", "Recently watched")
private val ALL_RADIO = Category("", "All stations")

/** Fold a name to a-z0-9 for forgiving search: "Fox Sports 1" matches "foxsports1" and "Fóx" matches "fox". */
private fun searchNorm(s: String): String =
    Normalizer.normalize(s, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .lowercase()
        .replace(Regex("[^a-z0-9]"), "")

/**
 * `onPlay` gets the list to play through plus the start index. `radio` switches every filter and
 * label between stations and channels, and the guide row appears only when `onGuide` is non-null.
 */
@Composable
fun LiveScreen(x: Xtream, onPlay: (List<Channel>, Int) -> Unit,
               radio: Boolean = false, onGuide: (() -> Unit)? = null) {
    // Fixed for the life of the screen; the reload, lock and restore paths all fall back to this
    // tab.
    val allCat = if (radio) ALL_RADIO else ALL
    var cats by remember { mutableStateOf<List<Category>>(emptyList()) }
    var allRaw by remember { mutableStateOf<List<Channel>>(emptyList()) }
    // Starts on the all tab; the first successful load may move it to Favorites.
    var cat by remember { mutableStateOf(allCat) }
    // While true the screen returns a spinner early, so nothing below it composes; it is cleared
    // at the end of every load run, except when a session refresh succeeds.
    var loading by remember { mutableStateOf(true) }
    // A non-null value replaces the whole browser with the message and its retry buttons.
    var error by remember { mutableStateOf<String?>(null) }
    // The highlighted channel; the guide follows it before the preview.
    val hoverState = remember { mutableStateOf<Channel?>(null) }
    var hover by hoverState
    // Guide rows for `guideFor` only, emptied each time the channel changes.
    var epg by remember { mutableStateOf<List<EpgItem>>(emptyList()) }
    // A manual refresh drops the cache and rebuilds the full list.
    var reloadN by remember { mutableIntStateOf(0) }
    // One-shot text that is passed into the `notFound` badge and then cleared.
    var reloadMsg by remember { mutableStateOf("") }
    // When non-blank, the search runs over every visible channel and the tab is ignored.
    var q by remember { mutableStateOf("") }
    // While the search field has focus, the screen key handler lets digits reach the field.
    val searchFocusedState = remember { mutableStateOf(false) }
    var searchFocused by searchFocusedState
    // A server-refused login gets a straight way back to the login form.
    var loginRefused by remember { mutableStateOf(false) }

    // Reruns for a new `x`, each manual reload and each VodCache refresh tick. Once `reloadN` is
    // above zero, every later run clears the cache, including runs caused by the tick.
    LaunchedEffect(x, reloadN, VodCache.refreshTick) {
        // Clears the cached live lists before `allLive`/`allLiveCats` are called again, and clears
        // any old error so a good load shows the list.
        if (reloadN > 0) { VodCache.live = null; VodCache.liveCats = null; error = null }
        try {
            // Keeps only entries whose radio flag matches this screen, so TV and radio never mix.
            allRaw = x.allLive().filter { it.radio == radio }
            // These are the category ids that hold at least one entry of this type, counted before
            // parental filtering.
            val ids = allRaw.map { it.categoryId }.toHashSet()
            // Tab order is Favorites, Recently watched, All, then the server categories that have
            // entries. Example: if the server has A, B and C but channels sit only in A and C, the
            // tabs are ★ Favorites, Recently watched, All channels, A, C.
            cats = listOf(FAVS, WATCHED, allCat) + x.allLiveCats().filter { it.id in ids }
            // An empty account list is shown as an error screen rather than an empty browser.
            if (allRaw.isEmpty()) error = if (radio) "No radio stations are included in this account."
                                          else "No channels were returned for this account."
            // With favorites saved, the first visit opens on the star tab.
            if (reloadN == 0) {
                // This is the list of favourite channel ids, read only on the first load so a
                // reload never moves the viewer off their tab.
                val favs = Library.favorites("live")
                // Favorites opens only if some favourite still exists and passes the parental
                // check, so the first view is never an empty star tab.
                if (favs.any { id -> allRaw.any { it.id == id && Parental.ok(it) } }) cat = FAVS
            }
            // Reload only: this checks the current tab and builds the count message.
            if (reloadN > 0) {
                // Keep the viewer on a real tab, never a category that vanished.
                if (cat.id !in cats.map { it.id }) cat = allCat
                // Counts only the channels that pass the parental check, so the message matches
                // what the list will show.
                val ok = allRaw.count { Parental.ok(it) }
                reloadMsg = "Channel list updated: $ok " + (if (radio) "stations" else "channels")
            }
        } catch (e: LoginRefused) {
            // Stop here when the session could be refreshed.
            if (Session.refresh?.invoke() == true) return@LaunchedEffect
            // Adds the "Sign in again" button to the error screen.
            loginRefused = true
            error = "The server no longer accepts this login (error 404).\n" +
                    "The username or password may have been changed. Please sign in again."
        } catch (e: Exception) {
            // Any other failure shows its message on the error screen with a retry.
            error = "Could not load channels: ${e.message}"
        }
        // Reached after success and after both handled failures, except the early return on a
        // successful refresh.
        loading = false
    }

    // `lib` and `plock` are used below as keys, so `all` and `shown` are rebuilt when favourites,
    // recents or parental settings change.
    val lib = Library.version
    val plock = Parental.version
    // Visible list = account/type list minus parental-controlled channels.
    val all = remember(allRaw, plock) { allRaw.filter { Parental.ok(it) } }

    // A locked category never holds the view.
    LaunchedEffect(plock) { if (Parental.lockedCat(cat.id)) { cat = allCat } }
    // Pending PIN prompt for a locked category.
    var askPin by remember { mutableStateOf<Category?>(null) }

    // Search takes priority over the tab. Example: q "sports 1" folds to "sports1", which is found
    // inside "foxsports1" from "FOX Sports 1". q " 12 " also matches channel number 12, because
    // the number is compared with the trimmed raw text.
    val shown = remember(all, cat, lib, q) {
        val qq = searchNorm(q)
        // A channel number counts only when it is positive, so unnumbered channels match by name
        // alone.
        if (qq.isNotEmpty()) all.filter {
            searchNorm(it.name).contains(qq) || (it.num > 0 && it.num.toString() == q.trim())
        } else when (cat.id) {
            "" -> all
            // Built by `pick`, so rows follow the saved favourite order and skip ids that are
            // hidden or gone.
            FAVS.id -> pick(all, Library.favorites("live"))
            // Same as favourites, in the order the recent list is stored.
            WATCHED.id -> pick(all, Library.recent("live"))
            else -> all.filter { it.categoryId == cat.id }
        }
    }

    val context = LocalContext.current
    // A single preview player is kept across recompositions of this screen and shared by the
    // effects and the PlayerView below.
    val pv = remember { PreviewPlayer(context) }
    val previewState = remember { mutableStateOf<Channel?>(null) }
    var preview by previewState
    // Set on a preview failure so the pane reads as down, not buffering.
    val pvErrorState = remember { mutableStateOf(false) }
    var pvError by pvErrorState
    // Id of a channel to scroll to and focus; it is cleared once focused or abandoned.
    val focusToState = remember { mutableStateOf<Int?>(null) }
    var focusTo by focusToState
    // Bumped on each resume. It restarts the preview effect even for the same channel, and it
    // makes the PlayerView rebind its player.
    var tick by remember { mutableIntStateOf(0) }
    // One-shot delay that the next preview start uses and then resets to zero.
    var wait by remember { mutableLongStateOf(0L) }

    // The listener lives as long as the screen; any playback error on the preview marks the pane
    // as down. Leaving the screen (another tab, the guide) also stops the preview stream.
    DisposableEffect(Unit) {
        val l = PvErrorListener(pvErrorState)
        pv.player.addListener(l)
        PreviewPlayerDisposable(pv, l)
    }

    // Based on the configuration width and controls preview behaviour. The layout switch `wide`
    // uses the padded box constraints instead.
    val wideScreen = LocalConfiguration.current.screenWidthDp > 864
    // When set, a restored channel that is missing from the current tab may widen the view to all
    // channels.
    val switchCatState = remember { mutableStateOf(false) }
    var switchCat by switchCatState
    val owner = LocalLifecycleOwner.current

    // While the user watches the player, the hidden preview must not keep
    // playing underneath it. Stop on STOP; on START restore the last channel.
    DisposableEffect(owner, all) {
        // Registered again whenever `all` changes, so the ON_START branch searches the current
        // visible list.
        val obs = LifecycleEventObserver { _, e ->
            when (e) {
                // Stops the hidden preview once the screen is no longer visible.
                Lifecycle.Event.ON_STOP -> pv.stop()
                Lifecycle.Event.ON_START -> {
                    // Only wide screens have a preview pane, and nothing can be restored before
                    // the list has loaded.
                    if (wideScreen && all.isNotEmpty()) {
                        // This is the id saved for this mode by the preview effect; it is restored
                        // only if that channel is still visible.
                        val cached = LastChannel.get(radio)
                        val last = all.firstOrNull { it.id == cached }
                        if (last != null) {
                            // Assigns only when the channel differs, so an unchanged preview does
                            // not restart the effect twice; `tick` still restarts it.
                            if (preview == null || last.id != preview!!.id) preview = last
                        }
                        if (last != null) {
                            focusTo = last.id
                            // A channel change inside the player allows the restore step to leave
                            // the current tab.
                            switchCat = LastChannel.fromPlayer
                        }
                        // Cleared whether or not a channel was found, so the flag never carries
                        // over to a later resume.
                        LastChannel.fromPlayer = false
                        // The player still on this channel keeps its stream for an instant resume;
                        // otherwise the preview waits 1.5s before connecting.
                        val adopted = last != null && LivePlayer.url() == x.liveUrl(last.id)
                        if (adopted) LivePlayer.adopted = true
                        // Example: back from the player on the same channel means no delay; back
                        // from a different channel means the preview connects 1.5 s later.
                        wait = if (adopted) 0L else 1500L
                        // Forces the preview effect to run even when `preview` did not change.
                        tick++
                    }
                }
                else -> {}
            }
        }
        owner.lifecycle.addObserver(obs)
        onDispose { owner.lifecycle.removeObserver(obs) }
    }

    // Checked again whenever the Recordings version changes.
    val recBusy = remember(Recordings.version) { Rec.noSpareScreen() }

    // Reruns on a new preview, a resume tick or a change in recording load, and cancels the
    // previous run.
    LaunchedEffect(preview, tick, recBusy) {
        val ch = preview
        // No preview channel means nothing plays.
        if (ch == null) { pv.stop(); return@LaunchedEffect }
        // Saved before the recording check, so a channel picked while recording is still restored
        // later.
        LastChannel.set(radio, ch.id)
        // With no spare screen for a recording, no preview is started.
        if (recBusy) { pv.stop(); return@LaunchedEffect }
        // Set before waiting on the download, ahead of every preview start that goes past the
        // recording check.
        Rec.previewing = true
        // Give a running download up to 2s to fit alongside the preview.
        var i = 0
        // Waits at most 20 × 100 ms = 2 s, and stops early once the download disconnects or fits.
        // The preview starts anyway when the time runs out.
        while (Rec.dlConnected && !Rec.downloadFits() && i++ < 20) {
            delay(100)
        }
        pvError = false
        // Read and cleared together, so only the first start after a resume waits; later channel
        // changes play at once.
        val consume = wait; wait = 0L
        if (consume > 0) delay(consume)
        // If a new channel or tick arrives during a delay, this run is cancelled before it
        // connects.
        pv.play(x.liveUrl(ch.id))
    }

    // The guide loads on demand for the highlighted (or previewed) channel only.
    val guideFor = hover ?: preview
    // Emptying first stops the old channel's guide from showing under the new one.
    LaunchedEffect(guideFor) {
        epg = emptyList()
        val ch = guideFor ?: return@LaunchedEffect
        // Moving through rows cancels this wait, so only a channel the cursor rests on for 400 ms
        // is queried.
        delay(400)
        epg = x.shortEpg(ch.id)
    }

    if (loading) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = CV.yellow)
        }
        return
    }
    if (error != null) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(error!!, color = CV.yellow, textAlign = TextAlign.Center)
            Spacer(Modifier.height(16.dp))
            // Attached to the first button: "Sign in again" when the login was refused, otherwise
            // "Try again".
            val retry = remember { FocusRequester() }
            if (loginRefused)
                Text("Sign in again", color = CV.text, fontSize = 18.sp,
                    modifier = Modifier.focusRequester(retry)
                        .tvClickable { Session.signOut?.invoke() }
                        .padding(horizontal = 20.dp, vertical = 10.dp))
            Text("⟳  Try again", color = CV.text, fontSize = 18.sp,
                modifier = (if (loginRefused) Modifier else Modifier.focusRequester(retry)).tvClickable {
                    // Clears the refused state and bumps `reloadN`, which reruns the load with the
                    // cache cleared.
                    loading = true; loginRefused = false; reloadN++
                }.padding(horizontal = 20.dp, vertical = 10.dp))
            // Land the cursor on the first button.
            LaunchedEffect(Unit) { runCatching { retry.requestFocus() } }
        }
        return
    }

    // Digits typed on the remote, and the "not found" / status badge.
    val typedState = remember { mutableStateOf("") }
    var typed by typedState
    // Holds the not-found text, and also the reload message relayed below.
    val notFoundState = remember { mutableStateOf("") }
    var notFound by notFoundState

    // A typed number opens its channel once the viewer stops typing.
    LaunchedEffect(typed) {
        // Each new digit changes `typed` and restarts this 2-second timer, so the jump happens
        // only after the typing stops.
        if (typed.isNotEmpty()) {
            delay(2000)
            goTyped(all, radio, typedState, notFoundState, wideScreen, pv, shown, onPlay)
        }
    }
    // The badge clears after 2.5 s, and a new message restarts the countdown.
    LaunchedEffect(notFound) {
        if (notFound.isNotEmpty()) {
            delay(2500)
            notFound = ""
        }
    }
    // Sends reload results through the same badge and timeout as the not-found message.
    LaunchedEffect(reloadMsg) {
        if (reloadMsg.isNotEmpty()) {
            notFound = reloadMsg
            reloadMsg = ""
        }
    }

    // A preview handler sees remote keys before the focused row or tab does: digits build a
    // channel number, 0 alone recalls the previous channel.
    BoxWithConstraints(Modifier.fillMaxSize().padding(12.dp).onPreviewKeyEvent(
        LiveScreenKeyHandler(radio, all, wideScreen, searchFocusedState, typedState, notFoundState,
            previewState, focusToState, switchCatState, pv, shown, onPlay)
    )) {
        // Layout switch: a narrower category column and the preview pane appear only above 840 dp.
        val wide = maxWidth > 840.dp

        val firstFocus = remember { FocusRequester() }
        // Focus can fail if the requester is not yet attached; the failure is ignored.
        LaunchedEffect(Unit) {
            try {
                firstFocus.requestFocus()
            } catch (_: Throwable) {}
        }

        Row(Modifier.fillMaxSize()) {
            // The category column takes 22% of the width on wide layouts and 32% otherwise.
            LazyColumn(
                Modifier.fillMaxWidth(if (wide) 0.22f else 0.32f).fillMaxHeight()
                    .background(CV.surface).padding(6.dp)
            ) {
                if (onGuide != null) item("guide") {
                    Text("🗓  TV guide", color = CV.text, fontSize = 16.sp,
                        modifier = Modifier.fillMaxWidth()
                            .tvClickable { onGuide() }
                            .padding(horizontal = 12.dp, vertical = 6.dp))
                }
                item("reload") {
                    Text(
                        if (radio) "⟳  Refresh station list" else "⟳  Refresh channel list",
                        color = CV.text,
                        fontSize = 16.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .tvClickable {
                                loading = true
                                reloadN++
                            }
                            .padding(horizontal = 12.dp, vertical = 6.dp)
                    )
                }
                // The "c" prefix keeps category keys apart from the fixed "guide", "reload" and
                // "relock" keys.
                itemsIndexed(cats, key = { _, c -> "c" + c.id }) { _, category ->
                    val selectedTab = category.id == cat.id
                    // Only the selected tab carries `firstFocus`, so the cursor opens on the
                    // current tab.
                    Text(category.name,
                        modifier = (if (selectedTab) Modifier.focusRequester(firstFocus) else Modifier)
                            .fillMaxWidth()
                            .tvClickable {
                                // A locked category asks for the PIN first.
                                if (Parental.lockedCat(category.id)) askPin = category
                                else { cat = category; q = "" }
                            }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        color = if (selectedTab) CV.yellow else CV.text,
                        fontSize = 16.sp,
                        fontWeight = if (selectedTab) FontWeight.Bold else FontWeight.Medium,
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                }
                // Offered once a PIN has unlocked categories that are locked.
                if (plock >= 0 && Parental.unlocked && cats.any { Parental.lockedIds.contains(it.id) }) {
                    // Locking again hides the adult channels and makes locked categories ask for
                    // the PIN again.
                    item("relock") {
                        Text("🔒  Lock categories again", color = CV.text, fontSize = 16.sp,
                            modifier = Modifier.fillMaxWidth()
                                .tvClickable { Parental.lock() }
                                .padding(horizontal = 12.dp, vertical = 6.dp))
                    }
                }
            }
            val pinFor = askPin
            if (pinFor != null) {
                // The result lambda returns true to accept the PIN and false to keep the dialog
                // open.
                PinDialog("Enter PIN", "\"" + pinFor.name + "\" is locked.", Parental.accountPassword(),
                    onCancel = { askPin = null }) { p ->
                    if (Parental.check(p)) {
                        Parental.unlock()
                        cat = pinFor
                        askPin = null
                        true
                    } else false
                }
            }
            Spacer(Modifier.width(12.dp))

            val listState = rememberLazyListState()
            // Changing tabs starts the list from the top.
            LaunchedEffect(cat) { listState.scrollToItem(0) }
            val chFocus = remember { FocusRequester() }
            // Bring a restored channel into view and focus it; if it sits in another
            // category after a switch in the player, widen to all channels first.
            LaunchedEffect(focusTo, shown) {
                // Runs again whenever `shown` changes, which lets the restore finish after a tab
                // switch.
                val id = focusTo ?: return@LaunchedEffect
                val i = shown.indexOfFirst { it.id == id }
                // Example: the restored channel is in News while the viewer is on Sports after
                // switching in the player. The view widens to All, `shown` changes, and the next
                // run finds the channel. Without `switchCat` the restore is dropped.
                if (i < 0) {
                    if (switchCat) { switchCat = false; cat = allCat } else focusTo = null
                    return@LaunchedEffect
                }
                // Scrolls first so the row is composed; it carries `chFocus` only while its id
                // equals `focusTo`.
                listState.scrollToItem(i)
                runCatching { chFocus.requestFocus() }
                // Clearing the id removes `chFocus` from the row so the next restore can attach
                // it.
                focusTo = null
            }
            val focusManager = LocalFocusManager.current
            // Each edit of the search text moves the list back to the top.
            LaunchedEffect(q) { listState.scrollToItem(0) }

            Column(Modifier.weight(1f).fillMaxHeight()) {
                OutlinedTextField(
                    value = q,
                    onValueChange = { q = it },
                    modifier = Modifier.fillMaxWidth().heightIn(max = 60.dp)
                        .onFocusChanged { searchFocused = it.isFocused }
                        .onPreviewKeyEvent {
                            // Back clears a non-empty query and is consumed; with an empty query
                            // it goes on to leave the screen.
                            if (it.key == Key.Back && it.type == KeyEventType.KeyDown && q.isNotEmpty()) {
                                q = ""
                                true
                            } else false
                        },
                    placeholder = { Text("Search " + (if (radio) "stations" else "channels"), color = CV.textDim) },
                    trailingIcon = if (q.isNotEmpty()) {
                        { Text("✕", color = CV.textDim, modifier = Modifier.clickable { q = "" }.padding(8.dp)) }
                    } else null,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { focusManager.moveFocus(FocusDirection.Down) }),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = CV.yellow,
                        unfocusedBorderColor = CV.textDim,
                        focusedTextColor = CV.text,
                        unfocusedTextColor = CV.text,
                        cursorColor = CV.yellow
                    )
                )
                // The count spans all visible channels, because searching ignores the tab.
                if (q.isNotBlank()) {
                    Text("${shown.size} found in all " + (if (radio) "stations" else "channels"),
                        color = CV.textDim, fontSize = 12.sp,
                        modifier = Modifier.padding(start = 6.dp, top = 2.dp))
                }
                Spacer(Modifier.height(6.dp))
                LazyColumn(Modifier.fillMaxSize(), state = listState) {
                    // One message row when the search or tab is empty.
                    if (shown.isEmpty()) item {
                        Text(
                            if (q.isNotBlank()) "Nothing matches \"$q\""
                            else "No " + (if (radio) "stations" else "channels") + " in " + cat.name,
                            color = CV.textDim,
                            modifier = Modifier.padding(12.dp)
                        )
                    }
                    // Rows keyed by channel id let `focusTo` and scrolling find the same row
                    // across updates. Each row has the number, logo, name and the ☆ favourite toggle.
                    val row = ChannelRowItem(shown, wide, wideScreen, pv, shown, onPlay, all, lib, chFocus,
                        focusToState, hoverState, previewState)
                    itemsIndexed(shown, key = { _, c -> c.id }) { i, _ -> row(this, i) }
                }
            }

            if (wide) {
                Spacer(Modifier.width(12.dp))
                Column(
                    Modifier.fillMaxWidth(0.4f).fillMaxHeight()
                        .background(CV.surface).padding(16.dp)
                ) {
                    val pvCh = preview
                    if (pvCh != null) {
                        // Clicking the preview area also opens the channel full screen.
                        Box(
                            Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black)
                                .clickable { openFull(wideScreen, pv, shown, onPlay, all, pvCh) }
                        ) {
                            AndroidView(
                                factory = { c ->
                                    PlayerView(c).apply {
                                        useController = false
                                        player = pv.player
                                        isFocusable = false
                                        // The tag records the tick the view was bound with, so
                                        // `update` can spot a newer resume.
                                        tag = tick
                                        subtitleView?.visibility = View.GONE
                                        // Keeps D-pad focus from entering the player view.
                                        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                                    }
                                },
                                modifier = Modifier.fillMaxSize(),
                                // A new tick re-attaches the player so the surface is rebound.
                                update = { v ->
                                    if (v.tag != tick) {
                                        // Detaching and reattaching the same player rebinds its
                                        // surface after a resume.
                                        v.tag = tick
                                        v.player = null
                                        v.player = pv.player
                                    }
                                }
                            )
                            // Stations show their icon over the black video area; a blank icon
                            // gives no image model.
                            if (pvCh.radio) {
                                AsyncImage(
                                    model = pvCh.icon.ifEmpty { null },
                                    contentDescription = null,
                                    modifier = Modifier.align(Alignment.Center).fillMaxSize(0.6f)
                                )
                            }
                            // The recording notice takes priority over the preview-error notice.
                            if (recBusy) {
                                Text("\u25cf  Recording on this box - the preview is off\nso it doesn't use your screen. Press OK again to watch.",
                                    color = CV.yellow, fontSize = 14.sp,
                                    modifier = Modifier.align(Alignment.Center).padding(12.dp))
                            } else if (pvError) {
                                Text("Can't preview this " + (if (radio) "station" else "channel") + " here.\nPress OK again for full screen.",
                                    color = CV.yellow, fontSize = 14.sp,
                                    modifier = Modifier.align(Alignment.Center).padding(12.dp))
                            }
                        }
                        Text((if (pvCh.num > 0) "${pvCh.num}  " else "") + pvCh.name,
                            color = CV.yellow, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(top = 6.dp))
                        Text("Press OK again for full screen", color = CV.textDim, fontSize = 12.sp)
                        Spacer(Modifier.height(12.dp))
                    }
                    // Shows the focused row's channel, or the previewed one when nothing is
                    // focused.
                    if (guideFor == null) {
                        Text("Pick a channel", color = CV.textDim)
                    } else {
                        AsyncImage(
                            model = guideFor.icon.ifEmpty { null },
                            contentDescription = null,
                            modifier = Modifier.height(80.dp).fillMaxWidth()
                        )
                        Spacer(Modifier.height(10.dp))
                        Text(guideFor.name, color = CV.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(14.dp))
                        if (epg.isEmpty()) Text("No guide information", color = CV.textDim)
                        // The formatter is kept across recompositions and uses the device locale
                        // with a 12-hour clock.
                        val fmt = remember { SimpleDateFormat("h:mm a", Locale.getDefault()) }
                        // At most three entries: the first is labelled NOW and the rest NEXT.
                        // Start and end are in seconds, so they are multiplied by 1000 for Date.
                        epg.take(3).forEachIndexed { i, item ->
                            Text((if (i == 0) "NOW  " else "NEXT  ") + fmt.format(Date(item.start * 1000)) +
                                    " - " + fmt.format(Date(item.end * 1000)),
                                color = if (i == 0) CV.yellow else CV.textDim, fontSize = 13.sp)
                            Text(item.title, color = CV.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                            // Only the current programme shows its description, capped at five
                            // lines.
                            if (i == 0 && item.description.isNotBlank()) {
                                Text(item.description, color = CV.textDim, fontSize = 13.sp,
                                    maxLines = 5, overflow = TextOverflow.Ellipsis)
                            }
                            Spacer(Modifier.height(10.dp))
                        }
                    }
                }
            }
        }

        // Badge at top-right: the typed channel number, or a short status message.
        val badge = typed.ifEmpty { notFound }
        // Typed digits take priority over status text and use the larger font.
        if (badge.isNotEmpty()) {
            Text(
                badge,
                color = CV.yellow,
                fontSize = if (typed.isNotEmpty()) 48.sp else 24.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .background(Color(0xD0000000))
                    .padding(horizontal = 28.dp, vertical = 10.dp)
            )
        }
    }
}

/**
 * Wide screens set the handoff flag and leave the preview running; narrow screens stop the
 * preview first.
 */
internal fun openFull(wideScreen: Boolean, pv: PreviewPlayer, shown: List<Channel>,
                      onPlay: (List<Channel>, Int) -> Unit, all: List<Channel>, channel: Channel) {
    if (wideScreen) LivePlayer.handoff = true
    else { pv.stop() }
    // When the channel is not in `shown`, for example a typed number outside the current tab,
    // play runs over all numbered channels sorted by number. Example: 105 typed on a Sports
    // tab without it opens the sorted list at 105; a channel not found there (no number) plays
    // on its own.
    val i = shown.indexOf(channel)
    if (i >= 0) onPlay(shown, i) else {
        val s = all.filter { it.num > 0 }.sortedBy { it.num }
        if (channel in s) onPlay(s, s.indexOf(channel)) else onPlay(listOf(channel), 0)
    }
}

internal fun goTyped(all: List<Channel>, radio: Boolean, typed: MutableState<String>, notFound: MutableState<String>,
                     wideScreen: Boolean, pv: PreviewPlayer, shown: List<Channel>, onPlay: (List<Channel>, Int) -> Unit) {
    // Leading zeros fold away: "007" becomes 7. `typed` is cleared first, so a miss also
    // resets the input.
    val n = typed.value.toIntOrNull()
    typed.value = ""
    if (n == null) return
    // If several channels share a number, the first one in `all` order is opened.
    val channel = all.firstOrNull { it.num == n }
    if (channel == null) { notFound.value = "No ${if (radio) "station" else "channel"} $n"; return }
    openFull(wideScreen, pv, shown, onPlay, all, channel)
}

/** Focus on a row moves `hover`, which moves the guide after its 400 ms wait. */
internal fun channelFocusChanged(c: Channel, hover: MutableState<Channel?>): (FocusState) -> Unit =
    { if (it.isFocused) hover.value = c }

/**
 * On wide screens the first OK on a channel only previews it; OK on the channel already
 * previewed, or any OK on a narrow screen, opens full screen.
 */
internal fun playAction(wide: Boolean, c: Channel, preview: MutableState<Channel?>, wideScreen: Boolean, pv: PreviewPlayer,
                        shown: List<Channel>, onPlay: (List<Channel>, Int) -> Unit, all: List<Channel>): () -> Unit =
    { if (wideScreen && preview.value?.id != c.id) preview.value = c else openFull(wideScreen, pv, shown, onPlay, all, c) }

/** The ☆ after a row adds the channel to, or removes it from, the live favourites. */
internal fun toggleFavoriteAction(c: Channel): () -> Unit = { Library.toggleFavorite("live", c.id) }

/**
 * The result follows the order of `ids`, and ids with no match are dropped. Example: channels 1,
 * 2, 3 with ids [3, 9, 1] give channel 3 then channel 1.
 */
private fun pick(list: List<Channel>, ids: List<Int>): List<Channel> {
    val by = list.associateBy { it.id }
    return ids.mapNotNull { by[it] }
}
