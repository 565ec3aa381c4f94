/*
 * Draws one row of the TV downloads list: a wide focusable area that pauses or resumes the
 * download, and a separate focusable icon that cancels it. Whether a local copy exists decides the
 * play state and the colours. The state strings "done", "fail" and "dl" choose the subtitle, the
 * progress bar and the trailing label. DlListCard draws a finished one: a wide area that plays it
 * and a separate bin that deletes it.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.garsadex.tv.data.Download
import com.garsadex.tv.data.Downloads
import com.garsadex.tv.rec.Rec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// --- Downloads ---
@Composable
fun DlActiveCard(
    d: Download,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onCancel: () -> Unit,
) {
    val day = remember { SimpleDateFormat("EEE d MMM", Locale.getDefault()) }
    // Playable when a local copy of the download is found.
    val canPlay = Downloads.playable(d.key) != null
    // OK on a paused or failed download starts it again; on a running one it pauses.
    val doPlay = { if (d.state == "pause" || d.state == "fail") onResume() else onPause() }

    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .tvClickable(onClick = doPlay)
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An empty icon string becomes a null model, so the image loader gets no request for
            // it.
            AsyncImage(model = d.icon.ifEmpty { null }, contentDescription = null,
                modifier = Modifier.size(44.dp, 64.dp))
            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                // A blank title shows a placeholder, so the row never renders empty; it is dimmed
                // when no local copy is found.
                Text(d.title.ifBlank { "(no title)" },
                    color = if (canPlay) CV.text else CV.textDim, fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                val sub = when {
                    d.state == "done" -> Rec.gb(d.bytes) + "  ·  plays until " +
                            day.format(Date(Downloads.expiresAt(d) * 1000))
                    // Any state other than "done" or "fail" shows "bytes of total" only when total
                    // is known; with a total of 0 it shows bytes alone.
                    d.state == "fail" -> (d.note.ifEmpty { "Failed" }) + "  ·  OK to try again"
                    else -> (if (d.total > 0)
                        Rec.gb(d.bytes) + " of " + Rec.gb(d.total)
                    else Rec.gb(d.bytes)) + (if (d.note.isNotEmpty()) "  ·  " + d.note else "")
                }
                Text(sub, color = CV.textDim, fontSize = 14.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                // The bar appears only while downloading with a known total. The inner fill is
                // percent / 100f of a track that is 60% of the column width, so 45 fills 0.45 of
                // that track.
                if (d.state == "dl" && d.total > 0) {
                    Box(modifier = Modifier
                        .padding(top = 5.dp)
                        .fillMaxWidth(0.6f).height(4.dp).background(CV.surfaceHi)) {
                        Box(modifier = Modifier
                            .fillMaxHeight().fillMaxWidth(d.percent / 100f)
                            .background(CV.red))
                    }
                }
            }
            // Trailing label shows the row's state.
            val trail = when {
                // Order matters. A local copy wins over any state, so a row shows Play whenever
                // one is found. A "Paused" note is checked before "dl", so a paused download shows
                // the pause mark.
                canPlay -> "▶  Play"
                d.state == "done" -> "⚠  Drive not found"
                d.state == "fail" -> "⚠  Failed"
                d.note.startsWith("Paused") -> "⏸  " + d.percent + "%"
                d.state == "dl" -> "⬇  " + d.percent + "%"
                else -> "◷  Waiting"
            }
            Text(trail, color = if (canPlay) CV.yellow else CV.textDim,
                fontSize = 15.sp)
        }
        // Trash/X to remove from the list (separate D-pad target).
        val removeLabel = if (d.state == "done" || d.state == "fail") "🗑" else "✕"
        // This has its own tvClickable, so D-pad focus can land on it apart from the play area.
        Text(
            text = removeLabel,
            modifier = Modifier
                .padding(start = 6.dp)
                .tvClickable(onClick = onCancel)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            color = CV.textDim, fontSize = 22.sp,
        )
    }
}

// A finished download: the wide area plays it, the bin (its own D-pad target) deletes it.
@Composable
fun DlListCard(title: String, sub: String, icon: String, onPlay: () -> Unit, onDelete: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Row(Modifier.weight(1f).tvClickable(onClick = onPlay).padding(10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(model = icon.ifEmpty { null }, contentDescription = null,
                modifier = Modifier.size(44.dp, 64.dp))
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(title.ifBlank { "(no title)" }, color = CV.text, fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(sub, color = CV.textDim, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        Text("🗑", color = CV.textDim, fontSize = 22.sp,
            modifier = Modifier.padding(start = 6.dp).tvClickable(onClick = onDelete)
                .padding(horizontal = 16.dp, vertical = 8.dp))
    }
}
