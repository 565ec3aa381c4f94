/*
 * Draws the Downloads tab and the modal dialogs that go with it. DownloadsScreen reads saved
 * entries from Downloads. It shows unfinished ones as live cards with pause, resume and cancel,
 * and finished ones as cards that start playback. The nullable state values deleting, cancelling
 * and confirmList each open a dialog while non-null, and every dialog callback sets its value back
 * to null and may post a message. That message shows as a toast for 3.5 seconds. DlConfirm sizes
 * the chosen items one by one before it enables queuing through DlService, and each dialog moves
 * focus to a default choice shortly after it opens.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import com.garsadex.tv.PlayerActivity
import com.garsadex.tv.data.Download
import com.garsadex.tv.data.Downloads
import com.garsadex.tv.data.Resume
import com.garsadex.tv.rec.DlService
import com.garsadex.tv.rec.Rec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// A centred modal card for the Downloads tab with large D-pad-friendly choices.
@Composable
private fun DlDialog(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Column(Modifier.widthIn(max = 640.dp).background(CV.surface, RoundedCornerShape(12.dp)).padding(28.dp)) {
            content()
        }
    }
}

/**
 * One selectable line of text for a dialog row. When enabled is false it is greyed out and still
 * takes focus and clicks, but the click is ignored, so D-pad movement over the row stays the same.
 */
@Composable
private fun DlChoice(text: String, requester: FocusRequester? = null, enabled: Boolean = true, onClick: () -> Unit) {
    Text(
        text,
        color = if (enabled) CV.text else CV.textDim,
        fontSize = 18.sp,
        maxLines = 1,
        modifier = Modifier.padding(end = 14.dp).let { if (requester != null) it.focusRequester(requester) else it }
            .tvClickable(onClick = { if (enabled) onClick() })
            .padding(horizontal = 22.dp, vertical = 10.dp)
    )
}

// Confirm before downloading: shows how many will be saved, their approximate size, where they'll
// go, and the end date. Sizes are looked up one by one in the background.
@Composable
fun DlConfirm(items: List<Download>, onDone: (String?) -> Unit) {
    val ctx = LocalContext.current
    val vol = remember { Rec.target(ctx) }
    // These counters and the size map are remembered without a key, so they survive recomposition
    // while the sizing loop updates them.
    var checked by remember { mutableStateOf(0) }                 // how many items have been sized
    var total by remember { mutableStateOf(0L) }                  // sum of the known (> 0) sizes
    var unknown by remember { mutableStateOf(0) }                 // count we couldn't size
    val known = remember { HashMap<String, Long>() }
    // Sizes items one at a time on the IO dispatcher. Each state write triggers a recomposition,
    // so the "Checking sizes… n/m" line advances per item.
    LaunchedEffect(items) {
        for (d in items) {
            val b = withContext(Dispatchers.IO) { DlService.size(ctx, d) }
            known[d.key] = b
            // A size of zero or below counts as unknown and adds nothing to total. For example,
            // estimates of 500 MB, 0 and 700 MB give total 1.2 GB with unknown 1, shown as "About
            // … (some are an estimate)".
            if (b > 0) total += b else unknown++
            checked++
        }
    }
    // With an empty items list, done is true at once and ok is empty, so the Download choice stays
    // disabled.
    val done = checked >= items.size
    // Items not yet sized default to 0 and pass; only a negative estimate drops an item from what
    // is handed to DlService.
    val ok = items.filter { (known[it.key] ?: 0L) >= 0 }          // skip items with a negative size
    // Keeps a 300 MiB margin on the target volume. With 2 GiB free, up to 1.7 GiB of known sizes
    // still fits.
    val fits = total <= vol.free - Rec.MIN_FREE
    // Downloads play for 20 days, or until the account expires if that comes first.
    val endsOn = remember {
        // 20 days in seconds (1,728,000) from now. A positive account expiry wins when it is
        // earlier, and the product is converted back to milliseconds for Date.
        val stop = System.currentTimeMillis() / 1000 + Downloads.KEEP_DAYS * 86400L
        val exp = Downloads.accountExp
        SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(Date((if (exp > 0) min(stop, exp) else stop) * 1000))
    }
    val yes = remember { FocusRequester() }; val no = remember { FocusRequester() }

    DlDialog({ onDone(null) }) {
        // A single item shows its full title. Several items show only the part of the first title
        // before " · ", which is used as the series name.
        if (items.size == 1) {
            Text("Download this item?", color = CV.text, fontSize = 21.sp, fontWeight = FontWeight.SemiBold)
            Text(items[0].title, color = CV.text, fontSize = 17.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 8.dp))
        } else {
            Text("Download ${items.size} episodes?", color = CV.text, fontSize = 21.sp, fontWeight = FontWeight.SemiBold)
            Text(items[0].title.substringBefore(" · "), color = CV.textDim, fontSize = 16.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
        }
        // The message is chosen in order: progress while sizing, then the approximate total, then
        // an episode count for several items, then the fixed line for a single item whose size is
        // unknown.
        Text(
            if (!done) "Checking sizes… ${checked}/${items.size}"
            else if (total > 0) "About ${Rec.gb(total)}" +
                (if (unknown > 0) " (some are an estimate)" else "")
            else if (items.size > 1) "This season is about ${items.size} episodes"
            else "Movie size is estimated by Xtream",
            color = CV.textDim, fontSize = 16.sp,
            modifier = Modifier.padding(top = 12.dp)
        )
        Text(
            "Saving to ${vol.label} (${Rec.gb(vol.free)} free). Available until $endsOn.",
            color = CV.textDim, fontSize = 15.sp, modifier = Modifier.padding(top = 8.dp)
        )
        // The space warning waits until sizing is done, so a partly summed total never triggers
        // it.
        if (!fits && done) {
            Text("Not enough space on ${vol.label} for this.", color = CV.yellow, fontSize = 15.sp,
                modifier = Modifier.padding(top = 8.dp))
        }
        Spacer(Modifier.height(20.dp))
        Row {
            // Only the ok subset is queued. The caller gets DlService's first refusal, or
            // "Downloading…", to show as its toast.
            DlChoice(if (items.size == 1) "⬇  Download" else "⬇  Download ${items.size}",
                requester = yes, enabled = done && ok.isNotEmpty() && fits,
                onClick = { onDone(DlService.start(ctx, ok) ?: "Downloading…") })
            DlChoice("Cancel", requester = no, onClick = { onDone(null) })
        }
    }
    // Keyed on done, so this runs once on open and again when sizing finishes. The short delay
    // gives the dialog time to attach the requesters. requestFocus throws when a requester is not
    // attached, and runCatching absorbs that.
    LaunchedEffect(done) {
        delay(150)
        // Focus lands on Download only when it is enabled; otherwise it goes to Cancel.
        runCatching { if (done && ok.isNotEmpty() && fits) yes.requestFocus() else no.requestFocus() }
    }
}

// Confirm cancelling an IN-PROGRESS download. Cancelling throws away the partial file, so it gets
// its own warning; completed downloads use the normal delete dialog.
@Composable
fun DlCancel(d: Download, onDone: (String?) -> Unit) {
    val keep = remember { FocusRequester() }
    DlDialog({ onDone(null) }) {
        Text("Cancel this download?", color = CV.text, fontSize = 21.sp, fontWeight = FontWeight.SemiBold)
        Text(d.title, color = CV.text, fontSize = 17.sp,
            maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 8.dp))
        // Progress figures appear only when the total length is known (total > 0); otherwise only
        // the warning is shown.
        Text(
            if (d.total > 0) "${d.percent}% done (${Rec.gb(d.bytes)} of ${Rec.gb(d.total)}). " +
                "The part already downloaded will be deleted."
            else "The part already downloaded will be deleted.",
            color = CV.textDim, fontSize = 16.sp, modifier = Modifier.padding(top = 8.dp)
        )
        Spacer(Modifier.height(20.dp))
        Row {
            // Cancels the job by key in DlService and reports the outcome through onDone for the
            // screen's toast.
            DlChoice("✕  Cancel download", onClick = {
                DlService.cancel(d.key); onDone("Download cancelled")
            })
            DlChoice("Keep it", requester = keep, onClick = { onDone(null) })
        }
    }
    // The default focus is "Keep it", so an accidental press of OK does not discard a partial
    // download.
    LaunchedEffect(d.key) { delay(150); runCatching { keep.requestFocus() } }
}

@Composable
fun DownloadsScreen(onPlay: (list: List<PlayerActivity.Item>, index: Int, startMs: Long) -> Unit) {
    val ctx = LocalContext.current
    val version = Downloads.version
    // Runs once per entry to the screen: pruning runs before the service is kicked, so the service
    // restarts only the entries that are left.
    LaunchedEffect(Unit) { Downloads.prune(); DlService.kick(ctx) }
    // Remembered per version value, so any change to Downloads.version re-reads Downloads.all().
    // The volume line below is refreshed the same way.
    val list = remember(version) { Downloads.all() }
    var msg by remember { mutableStateOf("") }
    // A new non-empty message restarts the 3.5 s timer because msg is the key. Clearing msg to ""
    // lets the same text be posted again later.
    LaunchedEffect(msg) { if (msg.isNotEmpty()) { delay(3500); msg = "" } }

    var deleting by remember { mutableStateOf<Download?>(null) }   // the one awaiting a delete confirmation
    var cancelling by remember { mutableStateOf<Download?>(null) } // the one awaiting a cancel confirmation

    // Confirm before throwing away a download that is still in progress.
    cancelling?.let { d ->
        DlCancel(d) { m -> cancelling = null; if (m != null) msg = m }
    }

    var confirmList by remember { mutableStateOf<List<Download>?>(null) }  // items awaiting a download confirmation
    fun itemOf(d: Download) = PlayerActivity.Item("enc://${d.key}", d.title, false, d.key, d.seriesId, d.icon)

    // A quick "yes / no" sheet before queuing, showing the estimated size, where it's saved, and the end date.
    confirmList?.let { subs ->
        DlConfirm(subs) { m -> confirmList = null; if (m != null) msg = m }
    }

    val format = remember { SimpleDateFormat("EEE d MMM", Locale.getDefault()) }
    val vol = remember(version) { Rec.target(ctx) }   // refresh the saving-to line after deletes

    Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize()) {
            Text(
                "Saving to: ${vol.label}  ·  ${Rec.gb(vol.free)} free  ·  downloads play for 20 days (or until your subscription ends)",
                color = CV.textDim, fontSize = 14.sp,
                modifier = Modifier.padding(start = 10.dp, bottom = 8.dp)
            )
            if (list.isEmpty()) {
                Text(
                    "Nothing downloaded yet.\n\n" +
                        "Open a movie and press ⬇ Download, or press ⬇ next to an episode (or ⬇ Download season).\n\n" +
                        "Downloads play without the internet and are saved on this box or a USB drive / SD card (choose in Account).",
                    color = CV.textDim, fontSize = 17.sp, lineHeight = 24.sp,
                    modifier = Modifier.padding(24.dp)
                )
            } else {
                // The player queue is built only from entries that Downloads.playable resolves.
                // Indexes into it therefore differ from indexes into list; with list [A in
                // progress, B, C], playable is [B, C] and C is index 1.
                val playable = list.filter { Downloads.playable(it.key) != null }
                // A single plain list of all downloads.
                LazyColumn(Modifier.fillMaxSize()) {
                    // Keyed by download key, so rows keep their identity as entries change state
                    // or are removed.
                    items(list, key = { it.key }) { d ->
                        val expires = Downloads.expiresAt(d)
                        // Any state other than done is treated as still downloading.
                        if (d.state != "done")
                            // Still downloading: live progress with pause, resume and cancel.
                            DlActiveCard(d,
                                onPause = { DlService.pause(d.key) },
                                onResume = { DlService.resume(ctx, d.key) },
                                onCancel = { cancelling = d })
                        else {
                            // added and the expiry are in seconds, hence the ×1000 for Date.
                            val added = format.format(Date(d.added * 1000))
                            val until = format.format(Date(expires * 1000))
                            // This index only picks the card's second line. The click handler
                            // looks up the index again, so it uses the playable list as it stands
                            // when that lambda runs.
                            val idx = playable.indexOfFirst { it.key == d.key }
                            // Playing passes the whole playable queue, the position of this entry
                            // in it, and its resume position (download keys are the Resume keys).
                            DlListCard(
                                title = d.title,
                                sub = "Added $added · ${Rec.gb(d.bytes)} · plays until $until\n" +
                                    if (idx >= 0) "▶ Watch now" else "⚠ Drive not found",
                                icon = d.icon,
                                onPlay = {
                                    val pos = playable.indexOfFirst { it.key == d.key }
                                    if (pos >= 0) onPlay(playable.map { itemOf(it) }, pos, Resume(ctx).position(d.key))
                                    else msg = "The file isn't there - is the USB drive plugged in?"
                                },
                                onDelete = { deleting = d }
                            )
                        }
                    }
                }
            }
        }
        // The toast is drawn last in the Box, so it sits above the list at the bottom centre.
        if (msg.isNotEmpty()) Text(
            msg, color = CV.yellow, fontSize = 18.sp,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp)
                .background(Color(0xE0000000), RoundedCornerShape(8.dp)).padding(24.dp, 10.dp)
        )
    }

    // A confirmation dialog before deleting a download.
    deleting?.let { d ->
        val focus = remember { FocusRequester() }
        // Dismissing with back only clears deleting; nothing is removed.
        Dialog(onDismissRequest = { deleting = null }) {
            Column(
                Modifier.background(CV.surface, RoundedCornerShape(12.dp)).padding(26.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Delete “${d.title}”?", color = CV.text, fontSize = 20.sp)
                Text("This frees ${Rec.gb(d.bytes)}.", color = CV.textDim, fontSize = 15.sp,
                    modifier = Modifier.padding(top = 6.dp))
                Spacer(Modifier.height(18.dp))
                Row {
                    // Delete gets initial focus here, unlike the cancel dialog, because the item
                    // is already complete.
                    Text(
                        "Delete", color = CV.text, fontSize = 18.sp,
                        modifier = Modifier.focusRequester(focus).tvClickable(onClick = {
                            Downloads.remove(d.key); deleting = null; msg = "Deleted"
                        }).padding(horizontal = 24.dp, vertical = 10.dp)
                    )
                    Spacer(Modifier.width(16.dp))
                    Text(
                        "Keep", color = CV.text, fontSize = 18.sp,
                        modifier = Modifier.tvClickable(onClick = { deleting = null })
                            .padding(horizontal = 24.dp, vertical = 10.dp)
                    )
                }
            }
        }
        // Keyed on the key, so opening the dialog for a different download focuses Delete again
        // after the 120 ms wait.
        LaunchedEffect(d.key) { delay(120); runCatching { focus.requestFocus() } }
    }
}
