/*
 * Builds the Compose setup page where the user picks one live channel for each of two Multi-View
 * screens, then hands the choice to onStart. One effect loads the provider's connection limit, the
 * eligible live channels and their categories into remembered state; until it finishes a spinner
 * is shown, and on failure an error. The channel pane is derived from the loaded list and the
 * selected category. Tapping a screen slot makes it active, and tapping a channel fills the active
 * slot, then flips to the other slot. Start passes the full channel list plus the two chosen
 * positions in it.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.garsadex.tv.data.Category
import com.garsadex.tv.data.Channel
import com.garsadex.tv.data.Library
import com.garsadex.tv.data.Parental
import com.garsadex.tv.data.Xtream
import java.io.File

/**
 * Sentinel category: its id is the one the first branch of the channel filter below matches, so
 * choosing it lists every loaded channel.
 */
private val MV_ALL = Category("", "All channels")

/** Pinned "★ Favorites" category for the Multi-View picker. */
internal val MV_FAVS = Category("__favs", "★ Favorites")

/**
 * The Multi-View **setup** page: a left pane (heading + the two chosen screens + the
 * Start button), a pane with categories and a pane with channels, so the user can pick a
 * different channel for EACH of the two screens before starting.
 *
 * If the plan allows fewer than 2 screens (and the "mvtest" marker file is absent)
 * an "upgrade" notice is shown instead of the Start button.
 */
@Composable
fun MultiViewScreen(xtream: Xtream, onStart: (List<Channel>, Int, Int) -> Unit) {
    val context = LocalContext.current
    var all by remember { mutableStateOf<List<Channel>>(emptyList()) }
    var cats by remember { mutableStateOf<List<Category>>(emptyList()) }
    var selCat by remember { mutableStateOf(MV_ALL) }
    // -1 until login answers; a failed login goes to err.
    var screens by remember { mutableStateOf(-1) }            // unknown until login
    var loading by remember { mutableStateOf(true) }
    var err by remember { mutableStateOf<String?>(null) }
    // The two chosen channels (null = not picked yet), and which screen is "active".
    val slot = remember { mutableStateListOf<Channel?>(null, null) }
    // Index 0 or 1 into slot: the slot the next picked channel fills, and the slot whose row and
    // channel get highlighted.
    var activeSlot by remember { mutableStateOf(0) }
    // A "mvtest" marker file in the app's external files dir always allows Multi-View.
    // Detected once, up front.
    val isTest = remember { File(context.getExternalFilesDir(null), "mvtest").exists() }

    // Keyed on xtream, so it runs on first composition and again only if a different xtream
    // instance is passed in.
    LaunchedEffect(xtream) {
        try {
            // Screen / connection limit from the provider (0 = unlimited); a failed login shows
            // as the error below.
            screens = xtream.login().maxConnections
            // Drop radio streams and channels blocked by parental controls.
            all = xtream.allLive().filter { !it.radio && Parental.ok(it) }
            // Only ids of channels that survived the radio and parental filter are kept, so
            // categories with no eligible channel drop out of the list.
            val catIds = all.map { it.categoryId }.toHashSet()
            // Fixed order: Favorites first, then All channels, then the provider's categories in
            // the order allLiveCats returns them.
            cats = listOf(MV_FAVS, MV_ALL) + xtream.allLiveCats().filter { it.id in catIds }
            // Open the page on "★ Favorites" when the user has starred channels.
            if (Library.favorites("live").any { id -> all.any { it.id == id } }) selCat = MV_FAVS
        } catch (e: Exception) { err = "Could not load channels: ${e.message}" }
        // Reached after both success and a caught exception, so the spinner is replaced by either
        // the panes or the error text.
        loading = false
    }

    // Recomputed only when all or selCat change; the favourites list is not a key, so starring a
    // channel elsewhere shows here only after one of those changes.
    val shown = remember(all, selCat) {
        when (selCat.id) {
            "" -> all
            // Builds an id-to-channel map, then walks favourite ids in the library's order; ids of
            // channels that were filtered out or are gone map to null and are dropped.
            MV_FAVS.id -> all.associateBy { it.id }.let { byId -> Library.favorites("live").mapNotNull { byId[it] } }
            else -> all.filter { it.categoryId == selCat.id }
        }
    }

    when {
        loading -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = CV.yellow) }
        err != null -> Box(Modifier.fillMaxSize(), Alignment.Center) { Text(err!!, color = CV.yellow) }
        else -> {
            // Worked cases: screens 0 means unlimited, so false; screens 1 gives true, so the
            // notice shows unless the mvtest file exists.
            val notEnough = screens != 0 && screens < 2 && !isTest
            // Both slots must hold a channel; the same channel in both slots still counts.
            val startEnabled = slot[0] != null && slot[1] != null
            Row(Modifier.fillMaxSize().padding(12.dp)) {
                // ---- Left: heading + the two screens + Start ----------------------------
                Column(
                    Modifier.fillMaxWidth(0.30f).fillMaxHeight().background(CV.surface).padding(16.dp),
                ) {
                    Text("Multi-View", color = CV.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "Watch two channels side by side. Pick a screen, then a channel for it.",
                        color = CV.textDim, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
                    )
                    // Two screen slots (screen 1 has the sound).
                    (0..1).forEach { i ->
                        val ch = slot[i]
                        // Passed to tvClickable so the active slot row is drawn as selected.
                        val selected = activeSlot == i
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp)
                                .tvClickable(selected) { activeSlot = i }
                                .padding(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Logo thumbnail (or a number placeholder if not chosen yet).
                            Box(
                                Modifier.size(64.dp, 40.dp).background(CV.surfaceHi, RoundedCornerShape(4.dp)),
                                contentAlignment = Alignment.Center,
                            ) {
                                // An empty icon string becomes a null model for AsyncImage.
                                if (ch != null) AsyncImage(ch.icon.takeIf { it.isNotEmpty() }, null, Modifier.fillMaxSize())
                                else Text("${i + 1}", color = CV.textDim)
                            }
                            Spacer(Modifier.width(10.dp))
                            Column {
                                // Only screen 1 is labelled with sound, matching the help text
                                // shown at the bottom of the pane.
                                Text(
                                    "Screen ${i + 1}" + if (i == 0) "  (sound)" else "",
                                    color = if (activeSlot == i) CV.yellow else CV.textDim,
                                    fontSize = 12.sp,
                                )
                                Text(
                                    ch?.name ?: "Choose a channel →",
                                    color = CV.text, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                    if (!notEnough) {
                        // Start button — enabled once both channels are picked.
                        Text(
                            "▶  Start Multi-View",
                            modifier = Modifier
                                .background(if (startEnabled) CV.redDark else CV.surfaceHi, RoundedCornerShape(8.dp))
                                .tvClickable {
                                    // Positions are looked up in all, not in shown, because slot
                                    // channels come from shown, which is drawn from all. Example:
                                    // all = [A, B, C], slot = [C, A] gives onStart(all, 2, 0). A
                                    // click while disabled does nothing.
                                    if (startEnabled) onStart(all, all.indexOf(slot[0]), all.indexOf(slot[1]))
                                }
                                .padding(horizontal = 18.dp, vertical = 10.dp),
                            color = if (startEnabled) CV.yellow else CV.textDim,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        if (!startEnabled) Text("Choose a channel for both screens.", color = CV.textDim, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
                    } else {
                        // Plural only when screens is not exactly 1, e.g. 1 prints "1 screen" and
                        // 3 prints "3 screens".
                        Text(
                            "Your plan allows $screens screen${if (screens == 1) "" else "s"} at a time.\n" +
                                "Multi-View plays two channels at once, so it needs a plan with 2 or more screens. Ask your provider to upgrade.",
                            color = CV.yellow, fontSize = 14.sp, lineHeight = 20.sp,
                        )
                    }
                    // Takes the leftover height so the control hint sits at the bottom of the
                    // pane.
                    Spacer(Modifier.weight(1f))
                    Text(
                        "While watching: ◀ ▶ choose the screen you hear, ▲ ▼ change its channel, OK full screen.",
                        color = CV.textDim, fontSize = 12.sp,
                    )
                }
                Spacer(Modifier.width(10.dp))
                // ---- Middle: categories -------------------------------------------------
                LazyColumn(Modifier.fillMaxWidth(0.28f).fillMaxHeight().background(CV.surface).padding(6.dp)) {
                    // Keys come from category ids, so each row keeps its own remembered focus
                    // state across recompositions.
                    items(cats, key = { "c" + it.id }) { c ->
                        val sel = c.id == selCat.id
                        // Per-row focus flag: a focused row takes the dark red background, which
                        // overrides the selected-category shade.
                        val focused = remember { mutableStateOf(false) }
                        Text(
                            c.name,
                            color = if (sel) CV.yellow else CV.text,
                            fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier
                                .fillMaxWidth()
                                .onFocusChanged { focused.value = it.isFocused }
                                .focusable()
                                .clickable { selCat = c }
                                .background(if (focused.value) CV.redDark else if (sel) CV.surfaceHi else CV.surface)
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                        )
                    }
                }
                Spacer(Modifier.width(10.dp))
                // ---- Right: channels in the chosen category pick for the ACTIVE screen ---
                // Reset scroll to the top when the category changes.
                val listState = rememberLazyListState()
                // Also runs on first composition; scrollToItem(0) is a no-op when the list is
                // already at the top.
                LaunchedEffect(selCat) { listState.scrollToItem(0) }
                // Weight makes this pane take whatever width the two fixed-fraction panes leave.
                LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxHeight()) {
                    // Hint when the chosen category has no channels.
                    if (shown.isEmpty()) item {
                        // The favourites case gets its own wording because an empty favourites
                        // list means nothing is starred, not an empty provider category.
                        Text(
                            if (selCat.id == MV_FAVS.id) "No favorite channels yet." else "No channels in this category.",
                            color = CV.textDim, fontSize = 14.sp, modifier = Modifier.padding(12.dp),
                        )
                    }
                    // Channel ids in shown must be unique, since LazyColumn rejects duplicate
                    // keys.
                    items(shown, key = { it.id }) { ch ->
                        val onScreen = slot.indexOfFirst { it?.id == ch.id } // 0/1 if already chosen
                        // onScreen is -1 when the channel is in neither slot, and that never
                        // equals activeSlot (0 or 1).
                        val isActive = onScreen == activeSlot
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .tvClickable {
                                    // Overwrites whatever the active slot held. Example: active 0,
                                    // pick A gives slot [A, null] and active 1; pick B gives [A,
                                    // B] and active 0, so a third pick replaces A.
                                    slot[activeSlot] = ch
                                    // Move to the other slot for a quick two-pick flow.
                                    activeSlot = if (activeSlot == 0) 1 else 0
                                }
                                // Highlight the channel that is on the active screen.
                                .background(if (isActive) CV.redDark else CV.surface)
                                .padding(horizontal = 10.dp, vertical = 7.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The same empty-to-null icon handling as the slot thumbnails.
                            AsyncImage(ch.icon.takeIf { it.isNotEmpty() }, null, Modifier.size(48.dp, 32.dp))
                            Spacer(Modifier.width(8.dp))
                            Text(
                                ch.name,
                                color = if (onScreen >= 0) CV.yellow else CV.text,
                                fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
                                modifier = Modifier.weight(1f),
                            )
                            // indexOfFirst reports only the first match, so a channel placed in
                            // both slots is labelled Screen 1.
                            if (onScreen >= 0) Text("Screen ${onScreen + 1}", color = CV.yellow, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
    }
}
