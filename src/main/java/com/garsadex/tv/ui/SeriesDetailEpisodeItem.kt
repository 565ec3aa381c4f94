/*
 * Draws one episode row in a lazy series list. Playback progress comes from Resume and download
 * state from Downloads, both looked up under the same "e" + episode id key. The left part shows
 * the number, title, duration and watch status, plot and a progress bar, and a click passes it to
 * PlayEpisodeAction together with the resume position. The right part shows a download mark, and a
 * click hands it to DownloadEpisodeAction along with the shared dialog and message states. The
 * refresh and downloadVersion counters force the row to rebuild and look up its state again.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garsadex.tv.PlayerActivity
import com.garsadex.tv.data.Download
import com.garsadex.tv.data.Downloads
import com.garsadex.tv.data.Episode
import com.garsadex.tv.data.Resume
import com.garsadex.tv.data.Series
import com.garsadex.tv.data.Vod

@Composable
internal fun LazyItemScope.EpisodeItem(
    episodes: List<Episode>,
    idx: Int,
    resume: Resume,
    refresh: Int,
    series: Series,
    onPlay: (List<PlayerActivity.Item>, Int, Long) -> Unit,
    items: List<PlayerActivity.Item>,
    allEps: List<Episode>,
    downloadVersion: Int,
    lastId: Int,
    firstFocus: FocusRequester,
    ask: MutableState<List<Download>?>,
    dlMsg: MutableState<String?>,
    stop: MutableState<Download?>,
) {
    // idx must be a valid index into episodes, or this throws.
    val e = episodes[idx]
    // Resume and Downloads both use this key, so the row's progress and download mark always refer
    // to the same episode.
    val key = "e${e.id}"
    val dur = resume.duration(key)
    val pos = resume.position(key)
    val watched = resume.watched(key)
    // A new refresh value gives this subtree a new identity, so values remembered inside it, such
    // as the download lookup, are dropped and read again.
    key(refresh) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the clickable episode area take all width the download mark does not
            // need.
            var epMod = Modifier.weight(1f).padding(vertical = 3.dp)
            // Initial focus goes to the last played episode, or the first one if none was played
            if (e.id == lastId || (lastId == 0 && idx == 0))
                epMod = epMod.focusRequester(firstFocus)
            Row(
                epMod.tvClickable { PlayEpisodeAction(resume, series, e, onPlay, items, allEps, pos)() }.padding(10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The number is padded to two characters (5 becomes " 5") so that titles line up
                // in the fixed 40.dp column.
                Text(
                    text = "%2d".format(e.num),
                    modifier = Modifier.width(40.dp),
                    color = CV.yellow,
                    fontSize = 18.sp,
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Only the text after the last " - " is kept ("Show - Pilot" gives "Pilot"),
                    // and a title without the separator stays whole. A blank result falls back to
                    // something like "Episode 3".
                    val name = e.title.substringAfterLast(" - ").ifBlank { "Episode ${e.num}" }
                    Text(text = name, color = CV.text, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Integer division rounds the duration down (2700 secs shows "45 min", 59
                    // shows "0 min"). A watched episode shows its mark in place of any resume
                    // hint.
                    val meta = listOfNotNull(
                        if (e.durationSecs > 0) "${e.durationSecs / 60} min" else null,
                        when {
                            watched -> "✓ watched"
                            pos > 60_000 -> "resume from ${Vod.clock(pos)}"
                            else -> null
                        },
                    )
                    if (meta.isNotEmpty()) Text(text = meta.joinToString("  ·  "), color = if (watched) CV.textDim else CV.yellow, fontSize = 13.sp)
                    if (e.plot.isNotBlank()) {
                        Text(text = e.plot, color = CV.textDim, fontSize = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
                    }
                    // The bar needs both values positive, which also avoids dividing by zero. For
                    // example, pos 30 with dur 120 fills a quarter of the width.
                    if (dur > 0 && pos > 0) {
                        Box(
                            Modifier
                                .padding(top = 4.dp)
                                .fillMaxWidth(pos.toFloat() / dur.toFloat())
                                .height(3.dp)
                                .background(CV.red),
                        )
                    }
                }
            }
            // The lookup is cached until downloadVersion changes, so progress updates reach the
            // row only when that counter moves.
            val dl = remember(downloadVersion) { Downloads.get("e${e.id}") }
            // With no download the mark is an arrow, a finished one gets a check, a failed one a
            // warning sign, and any other state shows its percent, such as "37%", in smaller text.
            val mark = when {
                dl == null -> "⬇"
                dl.state == "done" -> "✓"
                dl.state == "fail" -> "⚠"
                else -> "${dl.percent}%"
            }
            val markColor = when {
                dl?.state == "done" -> CV.yellow
                else -> CV.textDim
            }
            val markSize = when {
                dl == null || dl.state == "done" || dl.state == "fail" -> 22.sp
                else -> 14.sp
            }
            Text(
                text = mark,
                modifier = Modifier
                    .padding(start = 4.dp)
                    .tvClickable { DownloadEpisodeAction(dl, e, series, ask, dlMsg, stop)() }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = markColor,
                fontSize = markSize,
            )
        }
    }
}
