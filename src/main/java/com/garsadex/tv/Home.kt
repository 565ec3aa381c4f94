/*
 * The signed-in app: a row of the Tab sections and the chosen section's screen. At start it signs
 * in once (the server's timezone for catch-up URLs, the plan's screens for recordings and the
 * account's expiry for downloads come from that answer) and fetches the panel's messages, which
 * also bring the seasonal theme. The theme's layers, the banner line and the message popup live
 * here, around the sections.
 */
package com.garsadex.tv

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garsadex.tv.data.Account
import com.garsadex.tv.data.Channel
import com.garsadex.tv.data.Downloads
import com.garsadex.tv.data.LoginRefused
import com.garsadex.tv.data.Messages
import com.garsadex.tv.data.Prefs
import com.garsadex.tv.data.Recordings
import com.garsadex.tv.data.Session
import com.garsadex.tv.data.Xtream
import com.garsadex.tv.ui.AccountScreen
import com.garsadex.tv.ui.CV
import com.garsadex.tv.ui.CatchupScreen
import com.garsadex.tv.ui.DownloadsScreen
import com.garsadex.tv.ui.GuideScreen
import com.garsadex.tv.ui.LiveScreen
import com.garsadex.tv.ui.MoviesScreen
import com.garsadex.tv.ui.MultiViewScreen
import com.garsadex.tv.ui.RecordingsScreen
import com.garsadex.tv.ui.Season
import com.garsadex.tv.ui.SeasonBackdrop
import com.garsadex.tv.ui.SeasonBadge
import com.garsadex.tv.ui.SeasonEffect
import com.garsadex.tv.ui.SeasonGreeting
import com.garsadex.tv.ui.SeasonLogoHat
import com.garsadex.tv.ui.SeriesScreen
import com.garsadex.tv.ui.tvClickable
import kotlinx.coroutines.delay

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
    // The account as login() answered it; the Account section shows it.
    var account by remember { mutableStateOf<Account?>(null) }
    // Keyed on api: Session.refresh hands Home a new client, which signs in again.
    LaunchedEffect(api) {
        try {
            val a = api.login()
            Recordings.maxConn = a.maxConnections
            Downloads.accountExp = a.expires ?: 0
            account = a
        } catch (e: LoginRefused) {
            // A MAC device may have been moved to new credentials; otherwise back to sign-in.
            if (Session.refresh?.invoke() != true) Session.signOut?.invoke()
            return@LaunchedEffect
        } catch (_: Exception) {
            // Unreachable for now: the sections show their own errors.
        }
        Messages.refresh(api)
    }
    // A theme ends at its end time even while the app stays open.
    LaunchedEffect(Unit) { while (true) { delay(60_000); Season.expireCheck() } }
    Box(Modifier.fillMaxSize().background(CV.bg)) {
        SeasonBackdrop()
        Column(Modifier.fillMaxSize()) {
            // Scrolls sideways where the sections don't fit (phones), so every tab stays reachable.
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box {
                    Image(painterResource(R.drawable.logo), contentDescription = "GarsaDex", modifier = Modifier.height(36.dp))
                    SeasonLogoHat(Modifier.align(Alignment.TopEnd).offset(x = 12.dp, y = (-12).dp))
                }
                SeasonBadge()
                Spacer(Modifier.width(12.dp))
                Tab.entries.forEach { t ->
                    Text(
                        t.label,
                        Modifier.tvClickable(t == tab, autoFocus = t == Tab.LIVE) { tab = t }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        color = if (t == tab) CV.yellow else CV.text, fontSize = 16.sp,
                    )
                }
            }
            // The greeting and the banner share a line: on a TV's 540 dp each line taken here is
            // taken from the sections (Live TV's programme pane first).
            Row(verticalAlignment = Alignment.CenterVertically) {
                SeasonGreeting()
                val banner = Messages.bannerText()
                if (banner.isNotEmpty()) Text(
                    banner,
                    Modifier.weight(1f).background(CV.surfaceHi).padding(horizontal = 16.dp, vertical = 4.dp).basicMarquee(),
                    color = CV.text, fontSize = 15.sp, maxLines = 1,
                )
            }
            Box(Modifier.fillMaxSize()) {
                when (tab) {
                    Tab.LIVE -> {
                        // The TV guide opens from Live TV and its Back returns there.
                        var guide by rememberSaveable { mutableStateOf(false) }
                        if (guide) GuideScreen(api, { guide = false }, onPlay, onPlayVod)
                        else LiveScreen(api, onPlay, false) { guide = true }
                    }

                    Tab.MOVIES -> MoviesScreen(api, onPlayVod)

                    Tab.SERIES -> SeriesScreen(api, onPlayVod)

                    Tab.VERTICAL -> OpenVertical(api)

                    Tab.RADIO -> LiveScreen(api, onPlay, true)

                    Tab.CATCHUP -> CatchupScreen(api, onPlayVod)

                    Tab.RECORDINGS -> Column {
                        // One tab for both: a small switch between the downloads and the recordings.
                        var recs by rememberSaveable { mutableStateOf(false) }
                        Row(Modifier.padding(start = 16.dp)) {
                            Text("⬇ Downloads", Modifier.tvClickable(!recs) { recs = false }.padding(12.dp, 4.dp), color = CV.text)
                            Text("● Recordings", Modifier.tvClickable(recs) { recs = true }.padding(12.dp, 4.dp), color = CV.text)
                        }
                        if (recs) RecordingsScreen(api, onPlayVod)
                        else DownloadsScreen(onPlayVod)
                    }

                    Tab.MULTI -> MultiViewScreen(api, onMultiView)

                    Tab.ACCOUNT -> AccountScreen(api, prefs, account, onLogout)
                }
            }
        }
        // Drawn over the sections; a Canvas takes no focus or clicks.
        SeasonEffect()
    }
    // One popup at a time, each once: markSeen moves on to the next.
    Messages.nextPopup()?.let { m ->
        AlertDialog(
            onDismissRequest = { Messages.markSeen(m) },
            confirmButton = { TextButton({ Messages.markSeen(m) }) { Text("OK", color = CV.yellow) } },
            title = { Text(m.title) },
            text = { Text(m.text) },
        )
    }
}
