/*
 * The signed-in app: a row of the Tab sections and the chosen section's screen.
 */
package com.garsadex.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garsadex.tv.data.Channel
import com.garsadex.tv.data.Prefs
import com.garsadex.tv.data.Xtream
import com.garsadex.tv.ui.CV
import com.garsadex.tv.ui.tvClickable

@Composable
fun Home(
    api: Xtream,
    prefs: Prefs,
    onLogout: () -> Unit,
    onPlay: (List<Channel>, Int) -> Unit,
    onPlayVod: (List<PlayerActivity.Item>, Int, Long) -> Unit,
    onMultiView: (List<Channel>, Int, Int) -> Unit,
) {
    var tab by rememberSaveable { mutableStateOf(Tab.LIVE) }
    Column(Modifier.fillMaxSize().background(CV.bg)) {
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Tab.entries.forEach { t ->
                Text(
                    t.label,
                    Modifier.tvClickable(t == tab, autoFocus = t == Tab.LIVE) { tab = t }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    color = if (t == tab) CV.yellow else CV.text, fontSize = 16.sp,
                )
            }
        }
        Box(Modifier.fillMaxSize()) {
            when (tab) {
                Tab.LIVE -> {}

                Tab.MOVIES -> com.garsadex.tv.ui.MoviesScreen(api, onPlayVod)

                Tab.SERIES -> com.garsadex.tv.ui.SeriesScreen(api, onPlayVod)

                Tab.VERTICAL -> OpenVertical(api)

                Tab.RADIO -> {}

                Tab.CATCHUP -> {}

                Tab.RECORDINGS -> Column {
                    // One tab for both: a small switch between the downloads and the recordings.
                    var recs by rememberSaveable { mutableStateOf(false) }
                    Row(Modifier.padding(start = 16.dp)) {
                        Text("⬇ Downloads", Modifier.tvClickable(!recs) { recs = false }.padding(12.dp, 4.dp), color = CV.text)
                        Text("● Recordings", Modifier.tvClickable(recs) { recs = true }.padding(12.dp, 4.dp), color = CV.text)
                    }
                    if (recs) com.garsadex.tv.ui.RecordingsScreen(api, onPlayVod)
                    else com.garsadex.tv.ui.DownloadsScreen(onPlayVod)
                }

                Tab.MULTI -> {}

                Tab.ACCOUNT -> {}
            }
        }
    }
}
