/*
 * Starts the app: it initializes the data singletons, re-arms recordings and downloads, then hosts
 * a Compose tree that picks a crash report, the sign-in screen or the home screen from two pieces
 * of state. The session state holds an Xtream client or null. Sign-in sets it, while sign-out and
 * logout clear it together with the stored preferences and the VOD cache. For MAC-based logins,
 * the credentials are re-resolved at launch and through Session.refresh. Playback hands off to
 * other activities through static fields that must be written before startActivity.
 */
package com.garsadex.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.garsadex.tv.data.Channel
import com.garsadex.tv.data.DeviceMac
import com.garsadex.tv.data.Downloads
import com.garsadex.tv.data.LastChannel
import com.garsadex.tv.data.Library
import com.garsadex.tv.data.Messages
import com.garsadex.tv.data.Parental
import com.garsadex.tv.data.Prefs
import com.garsadex.tv.data.Recordings
import com.garsadex.tv.data.Session
import com.garsadex.tv.data.Updater
import com.garsadex.tv.data.Vertical
import com.garsadex.tv.data.VodCache
import com.garsadex.tv.data.Xtream
import com.garsadex.tv.rec.DlService
import com.garsadex.tv.rec.Rec
import com.garsadex.tv.ui.GarsaDexTheme
import com.garsadex.tv.ui.LoginScreen
import com.garsadex.tv.ui.Season
import com.garsadex.tv.ui.SignIn
import java.io.File

class MainActivity : ComponentActivity() {

    /** Screen off → lock the parental gate. ACTION_SCREEN_OFF can only be
     *  received by a runtime-registered receiver. */
    private val screenOff = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) { Parental.lock() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Install the crash log first.
        CrashLog.install(this)
        Library.init(this)
        VodCache.init(this)
        LastChannel.init(this)
        Vertical.init(this)
        Recordings.init(this)
        // Re-arm the scheduled recording alarms.
        runCatching { Rec.rearmAll(this) }
        Downloads.init(this)
        // Prune downloads and restart the download service.
        runCatching { Downloads.prune(); DlService.kick(this) }
        // A report taken here is shown ahead of every other screen until the user dismisses it.
        val crash = CrashLog.take(this)
        val prefs = Prefs(this)
        Parental.init(this)
        Messages.init(this)
        Updater.init(this)
        Season.init(this)
        // The lambda reads prefs each time it is called, so the gate always sees the current
        // password; an empty password is passed as null.
        Parental.accountPassword = { prefs.password.takeIf { it.isNotEmpty() } }
        // Wrapped so that a failed registration cannot abort start-up; onDestroy guards the
        // matching unregister the same way.
        runCatching { registerReceiver(screenOff, IntentFilter(Intent.ACTION_SCREEN_OFF)) }
        setContent {
          GarsaDexTheme {
            // Restore the saved session, if any.
            val state = remember {
                mutableStateOf(
                    if (prefs.loggedIn) Xtream(prefs.server, prefs.username, prefs.password)
                    else null
                )
            }

            // A device that logged in by MAC re-resolves its mapping on every
            // launch and switches to the new credentials when they changed.
            LaunchedEffect(Unit) {
                // LaunchedEffect(Unit) runs once when this composition starts, not on
                // recomposition. When the lookup returns the stored pair, or anything other than
                // Found, nothing changes.
                if (prefs.loggedIn && prefs.viaMac) {
                    val mac = DeviceMac.get(applicationContext)
                    val r = DeviceMac.lookup(mac)
                    if (r is DeviceMac.Result.Found &&
                        (r.username != prefs.username || r.password != prefs.password)) {
                        prefs.username = r.username
                        prefs.password = r.password
                        // The cache is cleared before the state swap, so Home never shows the
                        // previous account's library under the new credentials.
                        VodCache.clear()
                        state.value = Xtream(prefs.server, r.username, r.password)
                    }
                }
            }

            // Lets callers re-run the MAC lookup; returns whether the
            // credentials changed.
            Session.refresh = {
                var refreshed = false
                if (prefs.viaMac) {
                    // Unlike the launch check, this path needs only viaMac, not loggedIn. It
                    // returns true only when a Found result differs from the stored username or
                    // password.
                    val mac = DeviceMac.get(applicationContext)
                    val r = DeviceMac.lookup(mac)
                    if (r is DeviceMac.Result.Found &&
                        (r.username != prefs.username || r.password != prefs.password)) {
                        prefs.username = r.username
                        prefs.password = r.password
                        VodCache.clear()
                        state.value = Xtream(prefs.server, r.username, r.password)
                        refreshed = true
                    }
                }
                refreshed
            }
            // Session-wide sign-out: wipe the credentials and the cache and
            // return to the sign-in screen.
            Session.signOut = {
                prefs.clear()
                VodCache.clear()
                SignIn.signedOut = true
                state.value = null
            }

            // Crash log first
            val crashState = remember { mutableStateOf(crash) }
            val xt = state.value
            val crashShown = crashState.value  // state value can't be smart-cast
            // Branch order matters: a pending crash hides both sign-in and home, and a null
            // session shows sign-in.
            when {
                crashShown != null -> CrashScreen(crashShown) { crashState.value = null }
                // Assigning the client from sign-in recomposes straight into Home.
                xt == null -> LoginScreen(prefs) { state.value = it }
                else -> Home(
                    api = xt,
                    prefs = prefs,
                    onLogout = {
                        prefs.clear()
                        VodCache.clear()
                        SignIn.signedOut = true
                        state.value = null
                    },
                    onPlay = { channels, index -> play(xt, channels, index) },
                    onPlayVod = { eps, idx, resume -> playVod(eps, idx, resume) },
                    onMultiView = { all, a, b -> multiView(xt, all, a, b) },
                )
            }
            // Tells the update prompt whether the crash screen or a pending
            // message popup is up.
            UpdatePrompt((crashShown != null) || (xt != null &&
                Messages.nextPopup() != null))
          }
        }
    }

    /** Time the activity was last stopped; 0 while it is visible. */
    private var hiddenAt = 0L

    override fun onStop() {
        super.onStop()
        // Recorded on every stop, so onStart can measure how long the app was away.
        hiddenAt = System.currentTimeMillis()
    }

    override fun onStart() {
        super.onStart()
        if (hiddenAt == 0L) return   // first start — nothing to be stale about
        // After two hours away the cached library is marked stale. A
        // "refreshtest" marker file shortens that to 20 seconds.
        val watch = File(getExternalFilesDir(null), "refreshtest").exists()
        // For example, three hours away is 10,800,000 ms, which is at least 7,200,000, so
        // everything is marked stale. With the marker file present, 25 seconds is 25,000 ms, which
        // reaches the 20,000 limit.
        if (System.currentTimeMillis() - hiddenAt >= if (watch) 20_000L else 7_200_000L)
            VodCache.staleAll()
        // Resetting to zero marks the activity visible again, so the next onStart measures only a
        // fresh absence.
        hiddenAt = 0L
    }

    override fun onDestroy() {
        // Unregistering a receiver that never registered throws, and registration itself may have
        // failed in onCreate.
        runCatching { unregisterReceiver(screenOff) }
        // Activities are destroyed by a config change / low-mem, not only by
        // an exit — lock only when the app is actually finishing.
        if (isFinishing) Parental.lock()
        super.onDestroy()
    }

    // ── Playback hand-off ────────────────────────────────────────────────────
    private fun playItem(x: Xtream, c: Channel) =
        PlayerActivity.Item(
            x.liveUrl(c.id), c.name, false, "l${c.id}",
            poster = c.icon, isRadio = c.radio, num = c.num,
        )

    /**
     * The index selects a position in queue, not in allLive. For example, with on-screen channels
     * numbered 5 and 0, queue holds both, while allLive holds only number 5, provided Parental.ok
     * allows it.
     */
    private fun play(x: Xtream, channels: List<Channel>, index: Int) {
        // queue = what this screen was showing. allLive = every numbered live
        // channel of the played kind the parental filter allows, sorted by number, so a typed
        // channel number can find its channel.
        PlayerActivity.queue = channels.map { playItem(x, it) }
        // Typed numbers stay within the played kind: TV numbers never open a radio station.
        val radio = channels.getOrNull(index)?.radio == true
        // Taken from the cached live list, falling back to the on-screen list.
        PlayerActivity.allLive =
            (VodCache.live ?: channels)
                .asSequence().filter { it.num > 0 && Parental.ok(it) && it.radio == radio }
                .sortedBy { it.num }.map { playItem(x, it) }.toList()
        // The static fields are written before the start, so PlayerActivity reads them when it
        // launches.
        startActivity(Intent(this, PlayerActivity::class.java).putExtra("index", index))
    }

    /**
     * a and b are indices into all. These items carry no poster, radio flag or channel number,
     * unlike playItem's.
     */
    private fun multiView(x: Xtream, all: List<Channel>, a: Int, b: Int) {
        MultiViewActivity.channels =
            all.map { PlayerActivity.Item(x.liveUrl(it.id), it.name, false, "l${it.id}") }
        MultiViewActivity.first = a
        MultiViewActivity.second = b
        startActivity(Intent(this, MultiViewActivity::class.java))
    }

    /**
     * Only queue is replaced here; allLive keeps whatever the last live playback stored.
     */
    private fun playVod(episodes: List<PlayerActivity.Item>, index: Int, resumeMs: Long) {
        PlayerActivity.queue = episodes
        // startMs passes the resume position in milliseconds to the player.
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .putExtra("index", index).putExtra("startMs", resumeMs),
        )
    }
}

/*
 * Helpers for the account screen's update note and for installing an update. Both suspend and hand
 * the work to Updater.
 */
// Checks for an update and writes the result into the note shown on the account screen.
internal suspend fun checkUpdateNote(updNote: MutableState<String>) {
    val info = Updater.check()
    if (info != null) Updater.forgetLater()
    // A null result from check means there is no update, so the up-to-date message is shown.
    updNote.value = info?.let { "GarsaDex ${it.name} is available." }
        ?: "You have the newest version."
}

// Downloads and installs the available update.
internal suspend fun runInstall(updater: Updater, ctx: Context) {
    updater.downloadAndInstall(ctx)
}
