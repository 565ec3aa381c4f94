/*
 * Draws one channel's row of the TV guide inside a lazy list and routes taps on it to shared guide
 * handlers. Each call reads the cursor row, the category-focus flag, the per-channel EPG map, the
 * window start and the current time from snapshot state, so the row redraws when any of them
 * changes. Programme blocks are placed on a straight line from the window start, perSec dp for
 * each second of epoch time. Taps go to detectPlayTaps, detectPlayTapsDirect or detectRowTaps, which
 * receive the mutable states and may update them.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.garsadex.tv.PlayerActivity
import com.garsadex.tv.data.Channel
import com.garsadex.tv.data.EpgItem
import com.garsadex.tv.data.Recordings
import com.garsadex.tv.data.Xtream
import java.text.SimpleDateFormat
import java.util.Date

/**
 * One channel's row in the guide: the channel cell on the left, the programme
 * blocks of the visible time window on the right, and the "now" line.
 */
internal class GuideRowContent(
    private val items: List<Channel>,
    private val rowHeight: Dp,
    private val rowState: MutableIntState,
    private val inCatsState: MutableState<Boolean>,
    private val channelWidth: Dp,
    private val onPlay: (List<Channel>, Int) -> Unit,
    private val channels: List<Channel>,
    private val narrow: Boolean,
    private val epg: SnapshotStateMap<Int, List<EpgItem>>,
    private val winEnd: Long,
    private val perSec: Float,
    private val winStartState: MutableLongState,
    private val selected: EpgItem?,
    private val rec: Int,
    private val curCh: Channel?,
    private val onPlayVod: (List<PlayerActivity.Item>, Int, Long) -> Unit,
    private val timeFormat: SimpleDateFormat,
    private val xtream: Xtream,
    private val nowState: MutableLongState,
    private val msgState: MutableState<String>,
    private val detailsState: MutableState<Pair<Channel, EpgItem>?>,
    private val anchorState: MutableLongState,
) {
    /**
     * Runs once per lazy item; i is both the index into items and the row number compared with
     * rowState and passed on to the tap handlers.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
            val ch = items[i]
            // Whether the guide cursor is on this row; not while the category
            // list has focus.
            val isRow = i == rowState.intValue && !inCatsState.value
            Row(Modifier.fillMaxWidth().height(rowHeight).padding(vertical = 1.dp), Arrangement.Start, Alignment.Top) {
                // channel cell
                Row(
                    Modifier.width(channelWidth).fillMaxHeight()
                        .background(if (isRow) CV.redDark else CV.surface)
                        .pointerInput(ch.id) {
                            // pointerInput keyed on ch.id rebuilds this handler, which captures i,
                            // whenever the row shows a different channel.
                            detectPlayTaps(onPlay, channels, i)
                        }
                        .padding(horizontal = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The number column shows only outside narrow layouts; a num of zero or less
                    // leaves a blank 40dp cell so the icons and names still line up.
                    if (!narrow) Text(if (ch.num > 0) "${ch.num}" else "", Modifier.width(40.dp), color = CV.textDim, fontSize = 13.sp)
                    // An empty icon string is turned into a null model, so AsyncImage is given no
                    // address to load.
                    AsyncImage(model = ch.icon.ifEmpty { null }, contentDescription = null, Modifier.size(48.dp, 30.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(ch.name, color = CV.text, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, lineHeight = 16.sp)
                }
                Spacer(Modifier.width(2.dp))
                // guide cell
                Box(Modifier.weight(1f).fillMaxHeight().clipToBounds(), contentAlignment = Alignment.TopStart) {
                    // A missing or null entry means the guide data has not loaded yet, while an
                    // empty list means it loaded with nothing.
                    val list = epg[ch.id]
                    // Keeps only programmes that overlap the window. For example, with a window of
                    // 1000–4600, a programme at 400–1200 is kept, but one at 4600–5000 is dropped
                    // because its start is not before winEnd.
                    val prog = list?.filter { it.end > winStartState.longValue && it.start < winEnd }
                    when {
                        list == null -> Text("Loading…", Modifier.align(Alignment.CenterStart).padding(start = 10.dp), color = CV.textDim, fontSize = 13.sp)
                        // This branch covers both a loaded empty list and a list with nothing
                        // inside the current window.
                        prog.isNullOrEmpty() -> {
                            // The empty cell turns yellow when the cursor is on this row, so the
                            // focus still shows when there are no programme blocks.
                            Box(
                                Modifier.fillMaxSize()
                                    .background(if (isRow) CV.yellow else Color(0xFF1A0909))
                                    .pointerInput(ch.id) {
                                        // The whole empty area is a single tap target for the
                                        // channel.
                                        detectPlayTapsDirect(onPlay, channels, i)
                                    },
                                contentAlignment = Alignment.TopStart,
                            ) {
                                Text("No information", Modifier.align(Alignment.CenterStart).padding(start = 10.dp),
                                    color = if (isRow) Color.Black else CV.textDim, fontSize = 13.sp)
                            }
                        }
                        else -> prog.forEach { p ->
                            val start = maxOf(p.start, winStartState.longValue)
                            // The block is clamped to the window. A programme that began 300 s
                            // before winStart gets start = winStart, so it is drawn from x = 0.
                            val end = minOf(p.end, winEnd)
                            // Selection is matched by start time alone, and only on the cursor
                            // row.
                            val sel = isRow && selected != null && p.start == selected.start
                            // The range is half-open, so a programme ending exactly at now counts
                            // as past, not live.
                            val live = p.start <= nowState.longValue && nowState.longValue < p.end
                            val past = p.end <= nowState.longValue
                            // The recording lookup is skipped entirely when rec is negative.
                            val recorded = rec >= 0 && Recordings.has(ch.id, p.start)
                            // For example, with perSec 0.05 a visible span of 1800 s gives 90dp,
                            // minus a 2dp gap between blocks, so 88dp. The 1dp floor keeps very
                            // short slivers visible.
                            val widthDp = ((perSec * (end - start).toFloat()).dp - 2.dp).coerceAtLeast(1.dp)
                            // The offset uses the clamped start, so a programme 600 s after the
                            // window start sits at 30dp, and clipped programmes sit at 0.
                            val offsetDp = perSec * (start - winStartState.longValue).toFloat()
                            // Selection wins over live, and live wins over past.
                            val blockBg = when {
                                sel -> CV.yellow
                                live -> CV.surfaceHi
                                past -> Color(0xFF170808)
                                else -> CV.surface
                            }
                            Box(Modifier.offset(x = offsetDp.dp).width(widthDp).fillMaxHeight()
                                .background(blockBg)
                                .pointerInput(ch.id, p.start) {
                                    // Keyed on both the channel and the programme start, so the
                                    // handler is rebuilt when this block shows another programme.
                                    detectRowTaps(sel, i, p, curCh, selected, onPlay, channels, nowState, rowState, onPlayVod, timeFormat, xtream, msgState, detailsState, inCatsState, winStartState, anchorState)
                                }
                                .padding(horizontal = 6.dp, vertical = 3.dp),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                // Title and time range, centred vertically in the block.
                                Column(Modifier.fillMaxHeight(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
                                    Text(
                                        text = (if (recorded) "● " else "") + p.title.ifBlank { "(no title)" },
                                        color = when {
                                            sel -> Color.Black
                                            // The red recorded colour overrides the dim past
                                            // colour, but not the black used for a selected block.
                                            recorded -> Color(0xFFFF5050)
                                            past -> CV.textDim
                                            else -> CV.text
                                        },
                                        fontSize = 14.sp, lineHeight = 16.sp, maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
                                    )
                                    // Programme times are epoch seconds, so they are multiplied by
                                    // 1000 to get the milliseconds that Date expects.
                                    Text(
                                        "${timeFormat.format(Date(p.start * 1000))} – ${timeFormat.format(Date(p.end * 1000))}",
                                        color = if (sel) Color(0xFF3A3A00) else CV.textDim,
                                        fontSize = 11.sp, lineHeight = 13.sp, maxLines = 1,
                                        overflow = TextOverflow.Clip,  // never an ellipsis dot
                                    )
                                }
                            }
                        }
                    }
                    // "now" line across this row
                    val now = nowState.longValue
                    // The until range excludes winEnd, so the line is never drawn past the right
                    // edge. A now equal to winStart is drawn at x = 0.
                    if (now in winStartState.longValue until winEnd) {
                        // This uses the same mapping as the block offsets, so the line matches the
                        // programme edges; 900 s into the window at 0.05 gives 45dp.
                        val nowOffsetDp = perSec * (nowState.longValue - winStartState.longValue).toFloat()
                        Box(Modifier.offset(x = nowOffsetDp.dp).width(2.dp).fillMaxHeight().background(CV.red))
                    }
                }
            }
    }
}
