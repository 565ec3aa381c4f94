/*
 * The Catch-up section: the TV channels that keep an archive on the left, the days back each one
 * keeps across the top, and the chosen day's finished shows below them. Focusing or clicking a
 * channel picks it (and today), a day label picks the day, and OK on a show plays it from the
 * provider's archive as a one-item queue, the same way the TV guide plays a finished show.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garsadex.tv.PlayerActivity
import com.garsadex.tv.data.Channel
import com.garsadex.tv.data.EpgItem
import com.garsadex.tv.data.Parental
import com.garsadex.tv.data.Xtream
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Epoch seconds of local midnight [daysBack] days before today (0 = today, -1 = tomorrow). */
internal fun dayStart(daysBack: Int): Long = Calendar.getInstance().apply {
    add(Calendar.DAY_OF_YEAR, -daysBack)
    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.timeInMillis / 1000

@Composable
fun CatchupScreen(x: Xtream, onPlayVod: (List<PlayerActivity.Item>, Int, Long) -> Unit) {
    // TV channels that pass the parental check and keep at least one day of archive.
    val chans = remember { mutableStateOf<List<Channel>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // The picked channel and how many days back; a new channel starts on today.
    val chan = remember { mutableStateOf<Channel?>(null) }
    val day = remember { mutableStateOf(0) }
    // The picked day's finished shows that the archive still holds, in time order.
    val progs = remember { mutableStateOf<List<EpgItem>>(emptyList()) }
    val msg = remember { mutableStateOf("") }
    LaunchedEffect(msg.value) { if (msg.value.isNotEmpty()) { delay(3500); msg.value = "" } }
    val tfmt = remember { SimpleDateFormat("h:mm a", Locale.getDefault()) }
    val dfmt = remember { SimpleDateFormat("EEE d MMM", Locale.getDefault()) }

    LaunchedEffect(x) {
        try {
            // The login reply names the server's time zone, which the catch-up address is written in.
            runCatching { x.login() }
            chans.value = x.allLive().filter { !it.radio && Parental.ok(it) && it.archiveDays > 0 }
            if (chans.value.isEmpty()) error.value = "No channel of this account keeps past shows."
        } catch (e: Exception) {
            error.value = "Could not load channels: ${e.message}"
        }
        loading.value = false
    }

    val ch = chan.value
    LaunchedEffect(ch?.id, day.value) {
        progs.value = emptyList()
        if (ch == null) return@LaunchedEffect
        val now = System.currentTimeMillis() / 1000
        val from = dayStart(day.value)
        val to = dayStart(day.value - 1)
        progs.value = x.archiveEpg(ch.id).filter { it.start in from until to && canCatchup(now, ch, it) }
    }
    val progState = rememberLazyListState()
    // Today opens on its latest show, older days on their first.
    LaunchedEffect(progs.value) { scrollProgramsForDay(progState, progs.value, day) }

    Box(Modifier.fillMaxSize()) {
        val err = error.value
        if (loading.value) CircularProgressIndicator(Modifier.align(Alignment.Center), color = CV.yellow)
        else if (err != null) Text(err, modifier = Modifier.align(Alignment.Center), color = CV.yellow)
        else Row(Modifier.fillMaxSize().padding(12.dp)) {
            LazyColumn(Modifier.fillMaxWidth(0.32f).fillMaxHeight().background(CV.surface).padding(6.dp)) {
                val row = CatchupChannelItem(chans.value, chan, day)
                items(chans.value.size, key = { chans.value[it].id }) { i -> with(row) { invoke(i) } }
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f).fillMaxHeight()) {
                if (ch == null) Text("Pick a channel to see its past shows.", color = CV.textDim, modifier = Modifier.padding(12.dp))
                else {
                    LazyRow(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                        val label = CatchupDayItem((0..ch.archiveDays).toList(), dfmt, day)
                        items(ch.archiveDays + 1) { i -> with(label) { invoke(i) } }
                    }
                    if (progs.value.isEmpty()) Text("No finished shows here.", color = CV.textDim, modifier = Modifier.padding(12.dp))
                    LazyColumn(Modifier.fillMaxSize(), state = progState) {
                        val shows = progs.value
                        val show = EpgItemContent(shows, { p, _, _ ->
                            playPast(onPlayVod, tfmt, x, System.currentTimeMillis() / 1000, msg, ch, p)
                        }, shows, tfmt)
                        items(shows.size) { i -> show(this, i) }
                    }
                }
            }
        }
        if (msg.value.isNotEmpty()) Text(msg.value,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 40.dp)
                .background(Color(0xE0000000), RoundedCornerShape(8.dp))
                .padding(horizontal = 24.dp, vertical = 10.dp),
            color = CV.yellow, fontSize = 18.sp)
    }
}
