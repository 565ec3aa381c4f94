/*
 * Runs a TV programme guide as one Compose screen: it loads live channels and their groups from
 * the Xtream client, fetches guide data lazily for rows near the scroll position, and draws each
 * show as a box placed along a 150-minute time axis. One focused Box reads every remote key in
 * onPreviewKeyEvent and turns it into changes of shared state: the highlighted row (sel), the time
 * anchor (anchorSec), the window's left edge (start), the group index and the group-bar flag. The
 * header, grid and dialog all recompose from that state. OK acts on release, so a held OK (a key
 * repeat) can record instead. The private helpers below choose between live play, catch-up, the
 * details dialog and recording toggles, while a ticking clock in epoch seconds drives the NOW
 * marker, remaining time and scroll limits.
 */
package com.garsadex.tv.ui

import android.content.Context
import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.garsadex.tv.PlayerActivity
import com.garsadex.tv.data.Category
import com.garsadex.tv.data.Channel
import com.garsadex.tv.data.EpgItem
import com.garsadex.tv.data.LastChannel
import com.garsadex.tv.data.Library
import com.garsadex.tv.data.Parental
import com.garsadex.tv.data.Recording
import com.garsadex.tv.data.Recordings
import com.garsadex.tv.data.Xtream
import com.garsadex.tv.rec.Rec
import kotlinx.coroutines.delay
import kotlinx.coroutines.coroutineScope
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/*
 * The full-screen channel guide: channels down the side, a 2.5-hour time window across the top and the
 * highlighted show in a header above. The window scrolls 2 days back (catch-up) and a week ahead (recordings).
 */
private const val SLOT = 1800L          // 30-minute slots
/**
 * 150 minutes is 9000 seconds, exactly five 30-minute slots; the axis and every row use WIN_MIN *
 * 60 as the window width.
 */
private const val WIN_MIN = 150         // show the next ~2.5 hours

/**
 * Pseudo-groups placed ahead of the provider's own; the channel filter recognises them by id, not
 * by position, so their ids must not collide with a provider category id.
 */
private val G_ALL = Category("", "All channels")
private val G_FAVS = Category("__favs", "★ Favorites")

/**
 * Floors to the previous slot boundary, also for negative values, because the double modulo keeps
 * the remainder non-negative. Example: 4000 gives 3600; -100 gives -1800.
 */
private fun floorSlot(t: Long) = t - (t % SLOT + SLOT) % SLOT

@Composable
fun GuideScreen(
    x: Xtream,
    onClose: () -> Unit,
    onPlay: (List<Channel>, Int) -> Unit,
    onPlayVod: (List<PlayerActivity.Item>, Int, Long) -> Unit
) {
    // Channels with radio and parental-blocked entries removed, the groups shown as pills, and the
    // selected pill index; all start empty and are filled by the load effect below.
    val all = remember { mutableStateOf<List<Channel>>(emptyList()) }
    val cats = remember { mutableStateOf<List<Category>>(emptyList()) }
    val cat = remember { mutableIntStateOf(0) }
    // error, when set, replaces the whole grid with a centred message.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }

    // Keyed on the client, so the load runs once per Xtream instance. A failed login is swallowed
    // by runCatching and the channel fetch is still tried; an exception from the fetches becomes
    // the error text.
    LaunchedEffect(x) {
        try {
            runCatching { x.login() }
            all.value = x.allLive().filter { !it.radio && Parental.ok(it) }
            // only categories that actually appear in the returned channel list, after "All channels"
            // (and "★ Favorites" when any favorite is in the list)
            val ids = all.value.map { it.categoryId }.toHashSet()
            // A favorite only counts if that channel survived the filters above.
            val hasFavs = Library.favorites("live").any { f -> all.value.any { it.id == f } }
            val base = mutableListOf(G_ALL)
            if (hasFavs)
                base.add(G_FAVS)
            // Provider groups keep the provider's order but are dropped when no loaded channel
            // belongs to them, so no pill opens an empty group.
            cats.value = base + x.allLiveCats().filter { it.id in ids }
            // Index 1 is G_FAVS because base always holds G_ALL at 0 and G_FAVS right after it.
            if (hasFavs) cat.intValue = 1   // open on "★ Favorites" when there are any
            if (all.value.isEmpty()) error.value = "No channels were returned for this account."
        } catch (t: Exception) {
            error.value = "Could not load channels: ${t.message}"
        }
        // Reached after the try whether it succeeded or an Exception was caught, so the spinner
        // comes down in both cases.
        loading.value = false
    }

    // dyn is a remember key below, so the visible list is rebuilt when the library's version value
    // changes; recDyn is read beside every Recordings.has check and passed to the dialog.
    val dyn = Library.version
    val recDyn = Recordings.version
    // Channels for the selected pill: all of them for G_ALL, favorites in the library's order for
    // G_FAVS (mapNotNull drops favorites not in the loaded list), otherwise those whose categoryId
    // matches. An out-of-range index gives an empty list.
    val list = remember(all.value, cats.value, cat.intValue, dyn) {
        val c = cats.value.getOrNull(cat.intValue)
        if (c == null) emptyList<Channel>()
        else when (c.id) { G_ALL.id -> all.value; G_FAVS.id -> all.value.associateBy { it.id }.let { m -> Library.favorites("live").mapNotNull { m[it] } }; else -> all.value.filter { it.categoryId == c.id } }
    }

    val ctx = LocalContext.current
    // Guide data per channel id, filled by the prefetch effect; a snapshot map, so each arriving
    // batch recomposes the rows and header that read it. Entries are never removed while the
    // screen is shown.
    val epg = remember { mutableStateMapOf<Int, List<EpgItem>>() }
    // Current time in epoch seconds, refreshed every 20 seconds so the NOW marker advances.
    val nowSec = remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }
    // Runs for the screen's lifetime and is cancelled when the guide leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(20_000)
            nowSec.longValue = System.currentTimeMillis() / 1000
        }
    }
    val start = remember { mutableLongStateOf(floorSlot(nowSec.longValue)) }   // left edge of the visible window (== previous slot boundary)
    // Derived on every recomposition from start, so moving start moves the whole window. Example:
    // start 20:00 gives winEnd 22:30.
    val winEnd = start.longValue + WIN_MIN * 60
    val epgEnd = 7 * 86400L                          // a week of scrolling ahead (record next week's schedule)
    val catchBack = 2 * 86400L                       // and 2 days back for finished shows
    // The limits are recomputed as nowSec ticks, so the allowed range slides with the clock.
    // Example: at 20:10 the current slot is 20:00, so start may go from 20:00 two days back to
    // 20:00 seven days ahead.
    val maxStart = floorSlot(nowSec.longValue) + epgEnd
    val minStart = floorSlot(nowSec.longValue) - catchBack
    val sel = remember { mutableIntStateOf(0) }                           // highlighted channel row
    // Kept apart from start so the window can scroll without changing which show is highlighted.
    val anchorSec = remember { mutableLongStateOf(nowSec.longValue) }          // time that picks the highlighted show of the highlighted channel
    val inCats = remember { mutableStateOf(false) }  // false = channel list, true = group list
    val details = remember { mutableStateOf<Pair<Channel, EpgItem>?>(null) }
    val msg = remember { mutableStateOf("") }    // short message shown at the bottom for a few seconds
    // Keyed on the text, so a new message restarts the 3.5 s timer; setting the same text again
    // while shown leaves the key unchanged and does not restart it.
    LaunchedEffect(msg.value) { if (msg.value.isNotEmpty()) { delay(3500); msg.value = "" } }
    val jumpTo = remember { mutableStateOf("") }     // digits typed with a remote/keyboard; jumps to that channel number
    val okHeld = remember { mutableStateOf(false) }  // OK is held down: the long press records instead of watching

    // Shared by the grid LazyColumn and the effects that scroll it.
    val gridState = rememberLazyListState()
    // Start on the last played channel
    LaunchedEffect(list) {
        // If the last channel isn't in this list, indexOfFirst gives -1 and the selection falls
        // back to the first row. Anchor and window are reset to the present whenever the list
        // changes, including on a group switch.
        val last = LastChannel.get(false)
        sel.intValue = list.indexOfFirst { it.id == last }.coerceAtLeast(0)
        anchorSec.longValue = System.currentTimeMillis() / 1000
        start.longValue = floorSlot(anchorSec.longValue)
        // Leaves two rows above the highlighted one; runCatching keeps a failed scroll from ending
        // the effect with an exception.
        runCatching { gridState.scrollToItem((sel.intValue - 2).coerceAtLeast(0)) }
    }
    // Keep the highlighted row on screen.
    LaunchedEffect(sel.intValue) {
        // visibleItemsInfo may include a partly shown last row, so the bottom check treats the
        // last visible row as off screen. Example: top 10, 8 visible rows and sel 17 scroll to 11,
        // leaving the highlight second from the bottom. vis > 1 skips this before rows are laid
        // out.
        val top = gridState.firstVisibleItemIndex
        val vis = gridState.layoutInfo.visibleItemsInfo.size
        when {
            sel.intValue < top -> gridState.scrollToItem(sel.intValue)
            vis > 1 && sel.intValue >= top + vis - 1 -> gridState.scrollToItem((sel.intValue - (vis - 2)).coerceAtLeast(0))
        }
    }
    // derivedStateOf makes the prefetch restart only when the first visible index changes, not on
    // every scroll pixel.
    val firstVisible by remember { derivedStateOf { gridState.firstVisibleItemIndex } }
    // Prefetch EPG for the visible channels plus some headroom, 250 ms after scrolling settles, in batches of 4.
    LaunchedEffect(firstVisible, list) {
        delay(250)
        if (list.isEmpty()) return@LaunchedEffect
        // Covers 3 rows above the top row and up to 18 from it. Example: firstVisible 10 on a
        // 100-channel list takes indices 7 to 27 (hi is exclusive), minus channels already in epg.
        val lo = (firstVisible - 3).coerceAtLeast(0)
        val hi = (firstVisible + 18).coerceAtMost(list.size)
        val need = list.subList(lo, hi).filter { !epg.containsKey(it.id) }
        // Batches run one after another and each result is stored as it arrives. A new scroll
        // position restarts the effect and cancels batches still pending. Only ids in the returned
        // map are stored, so a channel missing from a reply is requested again on a later pass.
        need.chunked(4).forEach { batch -> coroutineScope { x.epgFor(batch).forEach { (id, items) -> epg[id] = items } } }
    }

    // hc is null when the list is empty.
    val hc = list.getOrNull(sel.intValue)
    // pickAt returns the show containing the anchor, else the first in list order starting at or
    // after it; hp is null until guide data arrives or when nothing airs from the anchor on.
    val hp = if (hc != null) pickAt(epg[hc.id], anchorSec.longValue) else null

    // Remembered once and shared by the header, axis, dialog and catch-up titles; both use the
    // device's default locale.
    val tfmt = remember { SimpleDateFormat("h:mm a", Locale.getDefault()) }
    val dfmt = remember { SimpleDateFormat("EEE d MMM", Locale.getDefault()) }

    // Each digit changes the key and restarts the 1.8 s wait, so digits typed quickly form one
    // number. Example: 4 then 2 within 1.8 s jumps to channel 42.
    LaunchedEffect(jumpTo.value) { if (jumpTo.value.isNotEmpty()) { delay(1800); goTyped(list, jumpTo, sel, inCats, msg) } }
    val gridFocus = remember { FocusRequester() }
    // the guide takes focus once loaded and whenever the details box is closed
    LaunchedEffect(loading.value, details.value) {
        if (loading.value || details.value != null) return@LaunchedEffect
        // The short delay lets the Box attach its focus requester; runCatching absorbs a request
        // made before that.
        delay(80)
        runCatching { gridFocus.requestFocus() }
    }
    // When we resume, refresh the clock (we may have left some minutes ago) and grab focus back.
    val life = LocalLifecycleOwner.current
    // The observer is removed when the effect is disposed or the lifecycle owner changes, so
    // observers don't accumulate.
    DisposableEffect(life) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) {
                nowSec.longValue = System.currentTimeMillis() / 1000
                runCatching { gridFocus.requestFocus() }
            }
        }
        life.lifecycle.addObserver(obs); onDispose { life.lifecycle.removeObserver(obs) }
    }
    // Disabled while the details dialog is up, which handles its own dismissal. Back first
    // discards a half-typed number and only closes the guide when none is pending.
    BackHandler(enabled = details.value == null) { if (jumpTo.value.isNotEmpty()) jumpTo.value = "" else onClose() }

    // Focus sits on this outer Box so every remote key reaches this one preview handler; it
    // returns true to consume a key and false to let it pass on.
    Box(Modifier.fillMaxSize().background(CV.bg).focusRequester(gridFocus).focusable().onPreviewKeyEvent { ev ->
        val code = ev.nativeKeyEvent.keyCode
        val isOk = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
        // OK acts on release so a long press can be told apart: the first down event does nothing,
        // a key repeat records, and the release either just clears okHeld or performs the normal
        // OK action. In the group bar OK only returns to the channel rows.
        if (ev.type == KeyEventType.KeyUp) {
            if (!isOk) return@onPreviewKeyEvent false
            // a held OK already recorded on the way down
            if (okHeld.value) okHeld.value = false
            else if (inCats.value) inCats.value = false
            else primary(hc, hp, onPlay, list, nowSec, sel, onPlayVod, tfmt, x, msg, details)
            return@onPreviewKeyEvent true
        }
        // Past this point only key-down events are handled; other types are not consumed.
        if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
        when (code) {
            // number keys = go to typed channel number
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> { jumpTo.value += (code - KeyEvent.KEYCODE_0).toString(); true }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // repeatCount above zero means the key is held; okHeld lets only the first repeat
                // record, and a channel and a show are both needed.
                if (ev.nativeKeyEvent.repeatCount > 0 && !okHeld.value && !inCats.value && hc != null && hp != null) {
                    okHeld.value = true
                    recordItem(ctx, nowSec, msg, hc, hp)
                }
                true
            }
            // Menu toggles recording of the highlighted show at once, without waiting for a long
            // press.
            KeyEvent.KEYCODE_MENU -> { if (hc != null && hp != null) recordItem(ctx, nowSec, msg, hc, hp); true }
            // Up from the first row enters the group bar; once there, Up is consumed and does
            // nothing.
            KeyEvent.KEYCODE_DPAD_UP -> { if (!inCats.value) { if (sel.intValue > 0) sel.intValue-- else inCats.value = true }; true }
            // Down from the group bar returns to the rows without moving the selection; on the
            // last row it is consumed with no effect.
            KeyEvent.KEYCODE_DPAD_DOWN -> { if (inCats.value) inCats.value = false else if (sel.intValue < list.size - 1) sel.intValue++; true }
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                val dir = if (code == KeyEvent.KEYCODE_DPAD_LEFT) -1 else 1
                // Changing the group index rebuilds list, and the list effect then resets
                // selection and time window.
                if (inCats.value) cat.intValue = (cat.intValue + dir).coerceIn(0, (cats.value.size - 1).coerceAtLeast(0))
                else moveTime(hc, epg, hp, minStart, maxStart, winEnd, start, anchorSec, dir)
                true
            }
            else -> false
        }
    }) {
        // After loading, either the error text or the guide is drawn.
        if (loading.value) CircularProgressIndicator(Modifier.align(Alignment.Center), color = CV.yellow)
        else {
            val err = error.value
            if (err != null) Text(err, modifier = Modifier.align(Alignment.Center), color = CV.yellow)
            else {
                BoxWithConstraints(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 10.dp)) {
                    val narrow = maxWidth < 700.dp                 // small screens get a narrower channel column and slightly taller rows
                    val chanW = if (narrow) 150.dp else 250.dp
                    val rowH = (if (narrow) 48.dp else 46.dp)
                    // dp per second of the time axis
                    val dpPerSec = (maxWidth - chanW).value / (WIN_MIN * 60f)

                    Column(Modifier.fillMaxSize()) {
                        // header: highlighted show on the left, clock on the right
                        Row(Modifier.fillMaxWidth().height(if (narrow) 88.dp else 96.dp)) {
                            Column(Modifier.weight(1f)) {
                                // The favorites group gets its own empty message explaining how to
                                // add one.
                                if (hc == null) Text(if (cats.value.getOrNull(cat.intValue)?.id == G_FAVS.id) "No favorite channels yet. Press ☆ next to a channel on Live TV to add it." else "No channels here.", color = CV.textDim, fontSize = 16.sp)
                                else {
                                    if (hp == null) {
                                        Text(hc.name, color = CV.text, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                                        // An entry in epg, even an empty list, means the fetch
                                        // finished; no entry means it is still pending.
                                        val hasInfo = epg.containsKey(hc.id)
                                        Text(if (hasInfo) "No guide information for this channel - OK to watch it" else "Loading…", color = CV.textDim, fontSize = 15.sp)
                                    } else {
                                        val recd = recDyn >= 0 && Recordings.has(hc.id, hp.start)   // this slot is scheduled to record
                                        Text((if (recd) "●  " else "") + hp.title.ifBlank { "(no title)" }, color = if (recd) Color(0xFFFF5050) else CV.text, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                        // Minutes left use integer division, so 125 s remaining
                                        // reads "2 min left". A finished show offers catch-up only
                                        // when canCatchup accepts it.
                                        val state = when { hp.start <= nowSec.longValue && nowSec.longValue < hp.end -> "NOW · ${(hp.end - nowSec.longValue) / 60} min left"
                                            hp.end <= nowSec.longValue -> if (canCatchup(nowSec.longValue, hc, hp)) "Finished · OK to watch from Catch-up" else "Finished"
                                            else -> if (recd) "Recording set" else "OK: details & record" }
                                        // dayLabel names the show's day relative to now, so a show
                                        // tomorrow reads Tomorrow rather than a date.
                                        Text("${hc.name}   ·   ${dayLabel(dfmt, nowSec.longValue, hp.start)}  ${tfmt.format(Date(hp.start * 1000))} – ${tfmt.format(Date(hp.end * 1000))}   ·   $state",
                                            color = CV.yellow, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                        if (hp.description.isNotBlank()) Text(hp.description, modifier = Modifier.padding(top = 4.dp), color = CV.textDim, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                    }
                                }
                            }
                            Column(horizontalAlignment = Alignment.End) {
                                // Follows nowSec, so it updates every 20 seconds and on resume,
                                // not every second.
                                Text(tfmt.format(Date(nowSec.longValue * 1000)), color = CV.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                                Text(dfmt.format(Date(nowSec.longValue * 1000)), color = CV.textDim, fontSize = 14.sp)
                            }
                        }

                        // category pills
                        val catListState = rememberLazyListState()
                        // Keeps the selected pill in view as left/right move through the groups.
                        LaunchedEffect(cat.intValue) { catListState.animateScrollToItem(cat.intValue) }
                        LazyRow(Modifier.fillMaxWidth().padding(vertical = 6.dp), state = catListState) {
                            // Keys come from the group id, so group ids must be unique in this
                            // list, as Compose lazy lists require.
                            // A pill can also be tapped on a touch screen.
                            val pill = GuideCategoryItem(cats.value, cat, inCats)
                            itemsIndexed(cats.value, key = { _, c -> "g" + c.id }) { i, _ -> pill(this, i) }
                        }

                        // time axis: day of the window start over the channel column, slot times and the NOW marker over the grid
                        Row(Modifier.fillMaxWidth().height(28.dp)) {
                            // Shows the day of the window's left edge, so scrolling past midnight
                            // changes the label.
                            Text(dayLabel(dfmt, nowSec.longValue, start.longValue), modifier = Modifier.width(chanW).padding(start = 6.dp), color = CV.yellow, fontSize = 14.sp)
                            Box(Modifier.weight(1f).fillMaxHeight().clipToBounds()) {
                                // Labels sit at the six slot boundaries from 0 to 9000 s; the last
                                // starts at the right edge and is cut off by clipToBounds.
                                for (i in 0..5) { val ts = start.longValue + i * SLOT; Text(tfmt.format(Date(ts * 1000)), modifier = Modifier.offset(x = (dpPerSec * (ts - start.longValue)).dp).padding(start = 4.dp), color = CV.textDim, fontSize = 13.sp, maxLines = 1) }
                                // Drawn only while now lies in [start, winEnd), using the same
                                // dp-per-second scale as the shows.
                                if (start.longValue <= nowSec.longValue && nowSec.longValue < winEnd) Box(Modifier.offset(x = (dpPerSec * (nowSec.longValue - start.longValue)).dp).width(2.dp).fillMaxHeight().background(CV.red))
                            }
                        }
                        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = gridState) {
                            // Channel ids are the item keys, so they must be unique within the
                            // list.
                            // Each row: number, logo and name, then the shows inside the window
                            // (live and finished ones in their own colours) and the NOW line;
                            // channel cells and shows also answer taps.
                            val row = GuideRowContent(list, rowH, sel, inCats, chanW, onPlay, list, narrow, epg, winEnd,
                                dpPerSec, start, hp, recDyn, hc, onPlayVod, tfmt, x, nowSec, msg, details, anchorSec)
                            itemsIndexed(list, key = { _, c -> c.id }) { ci, _ -> row(this, ci) }
                        }
                        Text("OK: watch / details     Hold OK or Menu: record     ◀ ▶ time     ▲ ▼ channels     Numbers: go to channel     Back: close", modifier = Modifier.padding(top = 4.dp), color = CV.textDim, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                // typed channel number (large, top right) or the short message (bottom)
                val note = jumpTo.value.ifEmpty { msg.value }
                // Typed digits take priority over the message; both share one overlay, top-right
                // for digits and bottom-centre otherwise.
                if (note.isNotEmpty()) Text(note,
                    modifier = Modifier.align(if (jumpTo.value.isNotEmpty()) Alignment.TopEnd else Alignment.BottomCenter)
                        .padding(top = 8.dp, end = 16.dp, bottom = 40.dp)
                        .background(Color(0xE0000000), RoundedCornerShape(8.dp))
                        .padding(horizontal = 24.dp, vertical = 10.dp),
                    color = CV.yellow, fontSize = if (jumpTo.value.isNotEmpty()) 44.sp else 18.sp, fontWeight = FontWeight.Bold)
            }
        }
    }

    // details box (Dialog): watch / record / close for the highlighted show
    details.value?.let { (ch, p) -> GuideDetails(ch, p, nowSec.longValue, recDyn, tfmt, dayLabel(dfmt, nowSec.longValue, p.start),
        onWatch = {
            details.value = null
            if (p.end <= nowSec.longValue) playPast(onPlayVod, tfmt, x, nowSec.longValue, msg, ch, p)
            else onPlay(list, list.indexOf(ch).coerceAtLeast(0))
        },
        onRecord = { recordItem(ctx, nowSec, msg, ch, p) },
        onClose = { details.value = null }) }
}

// Digits typed with a keyboard/remote jump to that channel number
private fun goTyped(list: List<Channel>, jumpTo: MutableState<String>, sel: MutableIntState, inCats: MutableState<Boolean>, msg: MutableState<String>) {
    // toIntOrNull gives null for a number too long for Int; then nothing matches and no message is
    // shown.
    val n = jumpTo.value.toIntOrNull()
    // Cleared first so the overlay disappears whatever the outcome.
    jumpTo.value = ""
    // Matches the channel's num field, not its list position; if numbers repeat the first match
    // wins.
    val i = list.indexOfFirst { n != null && it.num == n }
    // Also leaves the group bar so the highlight shows on the rows.
    if (i >= 0) { sel.intValue = i; inCats.value = false }
    else if (n != null) msg.value = "Channel $n isn't in this list"
}

// The show on air at t, else the next one after it
private fun pickAt(list: List<EpgItem>?, t: Long): EpgItem? { if (list == null) return null; list.firstOrNull { it.start <= t && t < it.end }?.let { return it }; return list.firstOrNull { it.start >= t } }

// Yesterday / Today / Tomorrow / date, relative to now
private fun dayNumber(t: Long) = Calendar.getInstance().apply { timeInMillis = t * 1000 }.let { Math.floorDiv(t * 1000 + it[Calendar.ZONE_OFFSET] + it[Calendar.DST_OFFSET], 86_400_000L).toInt() }

/**
 * Compares calendar-day numbers in the device's time zone: dayNumber counts local days since
 * 1970, so neighbouring days differ by 1, also across a year's end. Any other difference gives
 * the formatted date.
 */
private fun dayLabel(dfmt: SimpleDateFormat, now: Long, t: Long) = when (dayNumber(t) - dayNumber(now)) { -1 -> "Yesterday"; 0 -> "Today"; 1 -> "Tomorrow"; else -> dfmt.format(Date(t * 1000)) }

// show is in the past and the provider still offers it for catch-up
internal fun canCatchup(now: Long, ch: Channel, p: EpgItem) = ch.archiveDays > 0 && p.end <= now && p.start >= now - ch.archiveDays * 86400L

// Catch-up a finished show by playing provider's stream
internal fun playPast(onPlayVod: (List<PlayerActivity.Item>, Int, Long) -> Unit, tfmt: SimpleDateFormat, xtream: Xtream, nowSec: Long, msg: MutableState<String>, ch: Channel, p: EpgItem) {
    // Same rule as canCatchup: archiveDays above zero, the show has ended, and it started no more
    // than archiveDays days ago. Example: with 3 archive days, a show from 2 days ago plays, one
    // from 4 days ago gets the message ending in a plain full stop.
    if (!canCatchup(nowSec, ch, p)) { msg.value = "This show has finished" + if (ch.archiveDays <= 0) " - ${ch.name} doesn't keep recordings." else "."; return }
    // Plays a one-item list built on the catch-up URL, with an id combining channel id and start
    // time, from index 0 at position 0.
    onPlayVod(listOf(PlayerActivity.Item("cs:${ch.id}:${p.start}", "${ch.name} · ${tfmt.format(Date(p.start * 1000))}  ${p.title}", false, poster = ch.icon, overrideUrl = xtream.catchup(ch.id, p.start, p.end))), 0, 0)
}

// OK on a show: watch the channel if the show is on now (or there is none), Catch-up if it's finished, else open the details box
internal fun primary(ch: Channel?, p: EpgItem?, onPlay: (List<Channel>, Int) -> Unit, list: List<Channel>, nowSec: MutableLongState, sel: MutableIntState, onPlayVod: (List<PlayerActivity.Item>, Int, Long) -> Unit, tfmt: SimpleDateFormat, xtream: Xtream, msg: MutableState<String>, details: MutableState<Pair<Channel, EpgItem>?>) {
    // Nothing happens without a highlighted channel.
    if (ch == null) return
    // Plays the live list from the highlighted row when the show is on air or the channel has no
    // guide data yet; finished shows go to catch-up and future ones open the details dialog.
    if (p == null || (p.start <= nowSec.longValue && nowSec.longValue < p.end)) onPlay(list, sel.intValue)
    else if (p.end <= nowSec.longValue) playPast(onPlayVod, tfmt, xtream, nowSec.longValue, msg, ch, p)
    else details.value = ch to p
}

// ◀ ▶: step to the previous/next show of the highlighted channel, scrolling the window when it leaves it;
// without guide data the window moves by one slot.
private fun moveTime(ch: Channel?, epg: SnapshotStateMap<Int, List<EpgItem>>, p: EpgItem?, minStart: Long, maxStart: Long, winEnd: Long, start: MutableLongState, anchorSec: MutableLongState, dir: Int) {
    // Without a highlighted channel the key does nothing.
    if (ch == null) return
    val items = epg[ch.id]
    if (!items.isNullOrEmpty() && p != null) {
        // Neighbour by list position, so items are taken to be in time order; at either end
        // getOrNull gives null and the window just scrolls a slot.
        val next = items.getOrNull(items.indexOf(p) + dir)
        // The neighbour is accepted only if it overlaps the scrollable range, from minStart to the
        // end of a window starting at maxStart.
        if (next != null && next.end > minStart && next.start < maxStart + WIN_MIN * 60) {
            // The window jumps only when the neighbour lies wholly outside it, snapping to that
            // show's slot within the limits. Example: window 20:00–22:30 and next show 22:30–23:00
            // move start to 22:30.
            if (next.end <= start.longValue || next.start >= winEnd) start.longValue = floorSlot(next.start).coerceIn(minStart, maxStart)
            // Anchoring at the later of the show's start and the window edge keeps the anchor
            // inside both, so pickAt returns this show. Example: a show from 19:45 with the window
            // at 20:00 is anchored at 20:00.
            anchorSec.longValue = maxOf(next.start, start.longValue)
            return
        }
        // No usable neighbour: the window moves one slot but the anchor stays, so the highlighted
        // show does not change.
        start.longValue = (start.longValue + dir * SLOT).coerceIn(minStart, maxStart)
        return
    }
    // No guide data: the window moves one slot and the anchor follows its left edge, so data
    // arriving later is picked at that time.
    start.longValue = (dir * SLOT + start.longValue).coerceIn(minStart, maxStart)
    anchorSec.longValue = start.longValue
}

// Toggle a recording for one show: schedule it, or cancel/stop it if it is already set.
private fun recordItem(ctx: Context, nowSec: MutableLongState, msg: MutableState<String>, ch: Channel, p: EpgItem) {
    // Channel id and start time, the same pair Recordings.has takes; used to look up and cancel
    // the recording.
    val key = "${ch.id}:${p.start}"
    when {
        // Finished shows can't be recorded; the message points to catch-up when canCatchup allows
        // it.
        p.end <= nowSec.longValue -> msg.value = if (canCatchup(nowSec.longValue, ch, p)) "This show has finished - press OK to watch it from Catch-up." else "This show has finished."
        Recordings.has(ch.id, p.start) -> {
            // A state of rec means recording is under way, so cancelling stops it and the message
            // says the part already recorded is in Recordings.
            val wasRec = Recordings.get(key)?.state == "rec"
            Rec.cancel(ctx, key)
            msg.value = if (wasRec) "Recording stopped - what was recorded is in Recordings" else "Recording cancelled: ${p.title}"
        }
        else -> msg.value = Rec.schedule(ctx, Recording(ch.id, ch.name, ch.icon, p.title, p.description, p.start, p.end))
            ?: "●  Recording set: ${p.title}  (saved on ${Rec.target(ctx).label})"
    }
}

/**
 * Applies the guide's live, finished and catch-up rules to the nowSec passed in, so the buttons
 * follow the clock only as the caller recomposes the dialog. Watch appears for live or catch-up
 * shows, the record button only for shows not yet finished, Close always; the first button shown
 * gets the initial focus.
 */
@Composable
private fun GuideDetails(ch: Channel, p: EpgItem, nowSec: Long, rec: Int, tfmt: SimpleDateFormat, day: String, onWatch: () -> Unit, onRecord: () -> Unit, onClose: () -> Unit) {
    val focus = remember { FocusRequester() }
    val live = p.start <= nowSec && nowSec < p.end
    val past = p.end <= nowSec
    val catchup = ch.archiveDays > 0 && past && p.start >= nowSec - ch.archiveDays * 86400L
    val scheduled = rec >= 0 && Recordings.has(ch.id, p.start)
    Dialog(onDismissRequest = onClose) {
        Column(Modifier.widthIn(max = 640.dp).background(CV.surface, RoundedCornerShape(12.dp)).padding(26.dp)) {
            Text(p.title.ifBlank { "(no title)" }, color = CV.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text("${ch.name}   ·   $day  ${tfmt.format(Date(p.start * 1000))} – ${tfmt.format(Date(p.end * 1000))}", modifier = Modifier.padding(top = 4.dp), color = CV.yellow, fontSize = 15.sp)
            if (p.description.isNotBlank()) Text(p.description, modifier = Modifier.padding(top = 12.dp), color = CV.textDim, fontSize = 15.sp, maxLines = 8, overflow = TextOverflow.Ellipsis)
            val ctx = LocalContext.current
            // Read once when the dialog first composes.
            val target = remember { Rec.target(ctx).label }
            // A one-connection plan adds a warning that a running recording limits which channels
            // can be watched.
            val oneScreen = Recordings.maxConn == 1
            val status = when {
                past -> if (catchup) "This show can be watched from Catch-up." else "This show has finished."
                scheduled -> "Recording set - it will be saved on $target and listed in Recordings."
                else -> "Record it onto $target. The box must be on (the app can be closed)." +
                    (if (oneScreen) "\nYour plan has 1 screen: while it records you can watch ${ch.name}, but not other channels." else "")
            }
            Text(status, modifier = Modifier.padding(top = 14.dp), color = if (scheduled) Color(0xFFFF5050) else CV.text, fontSize = 14.sp)
            Spacer(Modifier.height(18.dp))
            Row {
                // the first button shown takes the initial focus
                var focusPlaced = false
                // The flag is a plain local reset on each composition of the Row, so exactly the
                // first button that calls firstBtn gets the focus requester.
                fun Modifier.firstBtn(): Modifier {
                    if (focusPlaced) return this
                    focusPlaced = true
                    return focusRequester(focus)
                }
                if (live || catchup) Text(if (live) "▶  Watch now" else "▶  Watch", modifier = Modifier.firstBtn().tvClickable { onWatch() }.padding(horizontal = 20.dp, vertical = 10.dp), color = CV.text, fontSize = 18.sp)
                // A scheduled live show offers stop, a scheduled future show cancel, otherwise
                // record; onRecord toggles through recordItem in every case.
                if (!past) Text(if (scheduled) (if (live) "■  Stop recording" else "✕  Cancel recording") else "●  Record", modifier = Modifier.padding(start = 8.dp).firstBtn().tvClickable { onRecord() }.padding(horizontal = 20.dp, vertical = 10.dp), color = if (scheduled) CV.text else Color(0xFFFF5050), fontSize = 18.sp)
                Text("Close", modifier = Modifier.padding(start = 8.dp).firstBtn().tvClickable { onClose() }.padding(horizontal = 20.dp, vertical = 10.dp), color = CV.text, fontSize = 18.sp)
            }
        }
    }
    // focus the first button once the dialog is up
    LaunchedEffect(Unit) { delay(120); runCatching { focus.requestFocus() } }
}
