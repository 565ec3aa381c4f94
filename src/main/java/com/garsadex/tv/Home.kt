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
                Tab.LIVE -> {
                    // The TV guide opens from Live TV and its Back returns there.
                    var guide by rememberSaveable { mutableStateOf(false) }
                    if (guide) com.garsadex.tv.ui.GuideScreen(api, { guide = false }, onPlay, onPlayVod)
                    else com.garsadex.tv.ui.LiveScreen(api, onPlay, false) { guide = true }
                }

                Tab.MOVIES -> {}

                Tab.SERIES -> {}

                Tab.VERTICAL -> {}

                Tab.RADIO -> com.garsadex.tv.ui.LiveScreen(api, onPlay, true)

                Tab.CATCHUP -> com.garsadex.tv.ui.CatchupScreen(api, onPlayVod)

                Tab.RECORDINGS -> {}

                Tab.MULTI -> com.garsadex.tv.ui.MultiViewScreen(api, onMultiView)

                Tab.ACCOUNT -> {}
            }
        }
    }
}
