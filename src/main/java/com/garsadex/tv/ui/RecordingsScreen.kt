/*
 * Shows every recording from Recordings.all() as a list and lets the user play, cancel or delete
 * each one. The list is rebuilt when Recordings.version changes and on a 10-second clock tick. A
 * tap on a row picks its action from the recording's state: it plays the recording, or it shows a
 * short message in an overlay that clears itself. The trailing button either cancels through
 * Rec.cancel or sets confirm. While confirm is set, a dialog is shown, and its Delete button calls
 * Recordings.remove.
 */
package com.garsadex.tv.ui

import android.net.Uri
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.garsadex.tv.PlayerActivity
import com.garsadex.tv.data.Recording
import com.garsadex.tv.data.Recordings
import com.garsadex.tv.data.Xtream
import com.garsadex.tv.rec.Rec
import kotlinx.coroutines.delay
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The Recordings screen — everything scheduled, recording, saved or failed.
 *
 * Finished recordings play from their file; a run still being recorded plays
 * through its tail:// address. A scheduled run shows when it starts; a failed
 * run shows why nothing was recorded.
 */
@Composable
fun RecordingsScreen(
    x: Xtream,
    onPlay: (items: List<PlayerActivity.Item>, startIndex: Int, startPositionMs: Long) -> Unit,
) {
    // The context is needed later by Rec.target and Rec.cancel.
    val ctx = LocalContext.current
    // The list and the storage target are remembered with this value as a key, so both are rebuilt
    // whenever it differs from the value seen in the last composition.
    val version = Recordings.version
    // The clock holds whole seconds since the epoch and is used only as a remember key.
    val now = remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }
    // This loop starts once when the screen enters composition and is cancelled when it leaves.
    // Each tick changes nowSec, so the list is read again at least every 10 seconds even when
    // version stays the same.
    LaunchedEffect(Unit) { while (true) { delay(10_000); now.longValue = System.currentTimeMillis() / 1000 } }
    val nowSec = now.longValue

    // The list is recomputed when either the version or the clock tick changes, and is reused for
    // every other recomposition.
    val list = remember(version, nowSec) { Recordings.all() }
    val msg = remember { mutableStateOf("") }
    // The effect is keyed on the message text, so each new non-empty message restarts a 3.5-second
    // timer and then clears itself. Setting the same text again does not change the state, so the
    // timer does not restart. An empty message runs the effect but does nothing.
    LaunchedEffect(msg.value) { if (msg.value.isNotEmpty()) { delay(3500); msg.value = "" } }
    // Holds the recording waiting for delete confirmation. A non-null value shows the dialog at
    // the bottom of this function.
    val confirm = remember { mutableStateOf<Recording?>(null) }
    // Both formatters are created once and use the device locale. Recording times are stored in
    // seconds, so every use multiplies by 1000L before building a Date.
    val time = remember { SimpleDateFormat("h:mm a", Locale.getDefault()) }
    val day = remember { SimpleDateFormat("EEE d MMM", Locale.getDefault()) }
    val vol = remember(version) { Rec.target(ctx) } // re-evaluated when the recordings change

    fun item(r: Recording): PlayerActivity.Item =
        if (r.state == "rec") PlayerActivity.Item(   // still recording
            "tail://${r.key}", "\u25cf  ${r.chName} \u00b7 ${r.title}", false, "r${r.key}", poster = r.icon)
        else PlayerActivity.Item(                     // finished file ('#' and '%' in a title stay in the path)
            Uri.fromFile(File(r.path)).toString(), "${r.chName} \u00b7 ${day.format(Date(r.start * 1000L))}  ${r.title}",
            false, "r${r.key}", poster = r.icon)

    Box(Modifier.fillMaxSize().padding(16.dp)) {
        Column(Modifier.fillMaxSize()) {
            // The header shows the current save target and its free space.
            Text(
                "Saving to: ${vol.label}  \u00b7  ${Rec.gb(vol.free)} free" +
                    "   (change it in Account)",
                color = CV.textDim, fontSize = 14.sp,
                modifier = Modifier.padding(start = 10.dp, bottom = 8.dp),
            )
            // This help text is shown instead of the list when Recordings.all() returns nothing.
            if (list.isEmpty()) {
                Text(
                    "Nothing recorded yet.\n\nOpen Live TV \u2192 TV Guide, pick a show " +
                        "and choose \u25cf Record (hold OK, or press Menu). You can also " +
                        "press \u25cf Record while watching a channel.\n\nShows are saved " +
                        "on this box or on a USB drive / SD card, and the box must be on at " +
                        "the show's time (the app can be closed).",
                    color = CV.textDim, fontSize = 17.sp, lineHeight = 24.sp,
                    modifier = Modifier.padding(24.dp),
                )
            } else {
                // Only finished recordings whose file is present form the playlist handed to
                // onPlay, so missing or unfinished entries are never queued.
                val playable = list.filter { it.state == "done" && File(it.path).exists() }
                LazyColumn(Modifier.fillMaxSize()) {
                    // Rows are keyed by recording key, so a row keeps its identity when the list
                    // is rebuilt. Compose requires these keys to be unique.
                    items(list.size, key = { list[it].key }) { i ->
                        val r = list[i]
                        // The path is checked for emptiness first, so recordings that have no file
                        // yet count as missing without a file-system lookup.
                        val exists = r.path.isNotEmpty() && File(r.path).exists()
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 3.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The weighted row takes the leftover width, which keeps the status
                            // text and the action button at their natural size.
                            Row(
                                Modifier
                                    .weight(1f)
                                    .tvClickable {
                                        // The order of these cases matters. A finished recording
                                        // with its file present plays. Without the file, the same
                                        // state falls through to the drive message.
                                        when {
                                            r.state == "done" && exists -> {
                                                val items = playable.map { item(it) }
                                                // The playlist is opened at the tapped recording.
                                                // For example, if playable is [A, B, C] and B is
                                                // tapped, idx is 1. If indexOf returns -1, the value
                                                // is clamped to 0.
                                                val idx = playable.indexOf(r).coerceAtLeast(0)
                                                onPlay(items, idx, 0L)
                                            }
                                            r.state == "done" -> msg.value =
                                                "The file isn't there - is the USB drive plugged in?"
                                            // A recording in progress plays alone, not as part of
                                            // the finished playlist.
                                            r.state == "rec" -> onPlay(listOf(item(r)), 0, 0L)
                                            // A scheduled recording shows its start, formatted
                                            // from the same start seconds as the row text.
                                            r.state == "wait" -> msg.value =
                                                "Starts ${day.format(Date(r.start * 1000L))} at " +
                                                    time.format(Date(r.start * 1000L))
                                            else -> msg.value = r.note.ifEmpty { "Nothing was recorded" }
                                        }
                                    }
                                    .padding(10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // A blank icon becomes a null model, so nothing is loaded for it.
                                AsyncImage(
                                    model = r.icon.ifEmpty { null }, contentDescription = null,
                                    modifier = Modifier.size(72.dp, 44.dp),
                                )
                                Spacer(Modifier.width(14.dp))
                                Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                                    // Only finished or in-progress titles use full text colour.
                                    // Scheduled, skipped and failed ones are dimmed.
                                    Text(
                                        r.title.ifBlank { "(no title)" },
                                        color = if (r.state == "done" || r.state == "rec")
                                            CV.text else CV.textDim,
                                        fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                                    )
                                    // The second line shows the channel, day and start–end times,
                                    // for example "News · Mon 3 Jun  8:00 PM – 9:00 PM". The note
                                    // is added only for finished recordings.
                                    Text(
                                        "${r.chName}  \u00b7  ${day.format(Date(r.start * 1000L))}  " +
                                            "${time.format(Date(r.start * 1000L))} \u2013 " +
                                            time.format(Date(r.end * 1000L)) +
                                            if (r.note.isNotEmpty() && r.state == "done")
                                                "  \u00b7  ${r.note}" else "",
                                        color = CV.textDim, fontSize = 14.sp,
                                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                            // Any state other than done, rec, wait or skip is labelled Failed,
                            // which matches the else branch of the tap handler.
                            Text(
                                when (r.state) {
                                    "done" -> if (exists) "\u25b6  ${Rec.gb(r.bytes)}"
                                              else "\u26a0  Drive not found"
                                    "rec" -> "\u25cf  Recording  ${Rec.gb(r.bytes)}"
                                    "wait" -> "\u25f7  Scheduled"
                                    "skip" -> "Skipped"
                                    else -> "\u26a0  Failed"
                                },
                                color = when (r.state) {
                                    "done" -> CV.yellow
                                    "rec" -> Color(0xFFFF5050)
                                    else -> CV.textDim
                                },
                                fontSize = 15.sp,
                            )
                            // The glyph matches what a tap does: stop for rec, cross for wait, and
                            // a bin for everything else.
                            Text(
                                when (r.state) { "rec" -> "\u25a0"; "wait" -> "\u2715"; else -> "\uD83D\uDDD1" },
                                color = CV.textDim, fontSize = 22.sp,
                                modifier = Modifier
                                    .padding(start = 6.dp)
                                    .tvClickable {
                                        // Recordings in progress and scheduled ones are cancelled
                                        // at once without asking. Every other state goes through
                                        // the confirmation dialog.
                                        when (r.state) {
                                            "rec" -> { Rec.cancel(ctx, r.key)
                                                msg.value = "Recording stopped - what was recorded is kept" }
                                            "wait" -> { Rec.cancel(ctx, r.key)
                                                msg.value = "Cancelled: ${r.title}" }
                                            else -> confirm.value = r
                                        }
                                    }
                                    .padding(horizontal = 16.dp, vertical = 8.dp),
                            )
                        }
                    }
                }
            }
        }
        // The message is drawn last in the Box, so it sits above the list at the bottom centre.
        if (msg.value.isNotEmpty())
            Text(
                msg.value, color = CV.yellow, fontSize = 18.sp,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 24.dp)
                    .background(Color(0xE0000000), RoundedCornerShape(8.dp))
                    .padding(horizontal = 24.dp, vertical = 10.dp),
            )
    }

    // The dialog stays up while confirm is non-null. Delete, Keep and dismissing the dialog all
    // clear it.
    confirm.value?.let { r ->
        val yes = remember { FocusRequester() }
        Dialog(onDismissRequest = { confirm.value = null }) {
            Column(
                Modifier.background(CV.surface, RoundedCornerShape(12.dp))
                    .padding(26.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Delete \u201c${r.title}\u201d?", color = CV.text, fontSize = 20.sp)
                // The size line is left out when nothing was written.
                if (r.bytes > 0)
                    Text(
                        "This frees ${Rec.gb(r.bytes)}.",
                        color = CV.textDim, fontSize = 15.sp,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                Spacer(Modifier.height(18.dp))
                Row(verticalAlignment = Alignment.Top) {
                    Text(
                        "Delete",
                        color = CV.text, fontSize = 18.sp,
                        modifier = Modifier
                            .focusRequester(yes)
                            .tvClickable {
                                // The recording is removed by key before the dialog closes and the
                                // confirmation message appears.
                                Recordings.remove(r.key)
                                confirm.value = null
                                msg.value = "Deleted"
                            }
                            .padding(horizontal = 24.dp, vertical = 10.dp),
                    )
                    Spacer(Modifier.width(16.dp))
                    Text(
                        "Keep",
                        color = CV.text, fontSize = 18.sp,
                        modifier = Modifier
                            .tvClickable { confirm.value = null }
                            .padding(horizontal = 24.dp, vertical = 10.dp),
                    )
                }
            }
        }
        // Focus the Delete button a moment after the dialog appears.
        LaunchedEffect(r.key) {
            // Keyed on r.key, so the focus request runs again if a different recording is chosen.
            // The catch stops a focus request made before the button is attached from throwing out
            // of the effect.
            delay(120)
            try { yes.requestFocus() } catch (_: Throwable) {}
        }
    }
}
