/*
 * The Account section: the account as Home's start-up login() answered it, this device's MAC, the
 * player settings kept in Prefs, where recordings and downloads are saved, the parental lock, the
 * panel's message history, the seasonal animation switch, the app version with the update check
 * and install, and sign out. Each setting is a row that changes its value on OK.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.ui.AspectRatioFrameLayout
import com.garsadex.tv.BuildConfig
import com.garsadex.tv.checkUpdateNote
import com.garsadex.tv.data.Account
import com.garsadex.tv.data.DeviceMac
import com.garsadex.tv.data.Messages
import com.garsadex.tv.data.Parental
import com.garsadex.tv.data.Prefs
import com.garsadex.tv.data.Updater
import com.garsadex.tv.data.Xtream
import com.garsadex.tv.rec.Rec
import com.garsadex.tv.runInstall
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** Prefs.playerMode values: the player's decoder choice ("auto" = device decoders, then the
 *  app's own). */
private val MODES = listOf("auto" to "Automatic", "hw" to "Device decoders only", "sw" to "App decoders first")
/** Prefs.aspect values are the player view's resize modes. */
private val ASPECTS = listOf(AspectRatioFrameLayout.RESIZE_MODE_FIT to "Fit", AspectRatioFrameLayout.RESIZE_MODE_FILL to "Stretch",
    AspectRatioFrameLayout.RESIZE_MODE_ZOOM to "Zoom")
/** Prefs.subsLang values; "" leaves the choice to the stream. */
private val LANGS = listOf("" to "Any", "en" to "English", "fr" to "French", "es" to "Spanish", "nl" to "Dutch",
    "pt" to "Portuguese", "de" to "German")

/** The value after [cur] in [list], wrapping around; an unknown value starts over. */
private fun <T> next(list: List<Pair<T, String>>, cur: T) = list[(list.indexOfFirst { it.first == cur } + 1) % list.size].first
private fun <T> label(list: List<Pair<T, String>>, cur: T) = list.firstOrNull { it.first == cur }?.second ?: cur.toString()

@Composable
fun AccountScreen(api: Xtream, prefs: Prefs, account: Account?, onLogout: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val updNote = remember { mutableStateOf("") }
    // Prefs and Rec's choice are not Compose state: a row that changes one bumps this, and
    // reading it here redraws the screen.
    var changed by remember { mutableIntStateOf(0) }
    changed
    // The PIN dialog up: "off" turns the lock off, "old" then "new" change the PIN.
    var pinStep by remember { mutableStateOf("") }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 8.dp)) {
        Heading("Account")
        Line("Username", api.username)
        if (account == null) Line("Status", "Checking…")
        else {
            Line("Status", account.status + if (account.trial) " (trial)" else "")
            // exp_date is empty for an account that never expires; a part day counts as a day.
            val exp = account.expires ?: 0
            Line("Expires", if (exp <= 0) "Never" else
                SimpleDateFormat("MMMM d, yyyy", Locale.getDefault()).format(Date(exp * 1000)) +
                    " (${maxOf(0, (exp - System.currentTimeMillis() / 1000 + 86_399) / 86_400)} days left)")
            // 0 screens means the plan has no limit.
            Line("Screens", "${account.activeConnections} in use of " +
                if (account.maxConnections == 0) "unlimited" else "${account.maxConnections}")
        }
        Line("Device MAC", DeviceMac.get(ctx) + if (prefs.viaMac) " (signed in with this device)" else "")

        Heading("Player")
        Setting("Player", label(MODES, prefs.playerMode)) { prefs.playerMode = next(MODES, prefs.playerMode); changed++ }
        Setting("Picture", label(ASPECTS, prefs.aspect)) { prefs.aspect = next(ASPECTS, prefs.aspect); changed++ }
        Setting("Subtitles", if (prefs.subsOn) "On" else "Off") { prefs.subsOn = !prefs.subsOn; changed++ }
        Setting("Subtitle language", label(LANGS, prefs.subsLang)) { prefs.subsLang = next(LANGS, prefs.subsLang); changed++ }
        Setting("Play the next episode", if (prefs.autoplay) "On" else "Off") { prefs.autoplay = !prefs.autoplay; changed++ }

        Heading("Recordings and downloads are saved to")
        val target = Rec.target(ctx)
        Rec.volumes(ctx).forEach { v ->
            Setting((if (v.dir == target.dir) "✓ " else "   ") + v.label, "${Rec.gb(v.free)} free") { Rec.choose(ctx, v); changed++ }
        }

        Heading("Parental lock")
        // Turning the lock on needs no PIN; turning it off does.
        Setting("Lock adult categories", if (Parental.enabled) "On" else "Off") {
            if (Parental.enabled) pinStep = "off" else { Parental.enabled = true; changed++ }
        }
        Setting("Change PIN", "") { pinStep = "old" }

        Heading("Messages")
        if (Messages.history.isEmpty()) Line("No messages yet.", "")
        Messages.history.forEach { m ->
            Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                if (m.title.isNotBlank()) Text(m.title, color = CV.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(m.text, color = CV.textDim, fontSize = 15.sp)
            }
        }

        Heading("Seasonal theme")
        Setting("Animation", if (Season.animOn) "On" else "Off") { Season.setAnim(!Season.animOn) }

        Heading("GarsaDex ${BuildConfig.VERSION_NAME}")
        Setting("Check for updates", updNote.value) { scope.launch { checkUpdateNote(updNote) } }
        Updater.available?.let { Setting("Install GarsaDex ${it.name}", "") { scope.launch { runInstall(Updater, ctx) } } }
        Setting("Sign out", "") { onLogout() }
    }

    if (pinStep.isNotEmpty()) PinDialog(
        title = if (pinStep == "new") "New PIN" else "Enter PIN",
        sub = when (pinStep) { "off" -> "to turn the lock off"; "old" -> "Your current PIN"; else -> "Choose four digits" },
        password = if (pinStep == "new") null else Parental.accountPassword(),
        onCancel = { pinStep = "" },
    ) { p ->
        when {
            pinStep == "new" -> { Parental.pin = p; pinStep = ""; true }
            !Parental.check(p) -> false
            pinStep == "off" -> { Parental.enabled = false; pinStep = ""; changed++; true }
            else -> { pinStep = "new"; true }
        }
    }
}

@Composable
private fun Heading(text: String) {
    Text(text, color = CV.yellow, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 16.dp, bottom = 4.dp))
}

@Composable
private fun Line(name: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 5.dp)) {
        Text(name, color = CV.textDim, fontSize = 16.sp, modifier = Modifier.width(220.dp))
        Text(value, color = CV.text, fontSize = 16.sp)
    }
}

@Composable
private fun Setting(name: String, value: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().tvClickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 8.dp)) {
        Text(name, color = CV.text, fontSize = 16.sp, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(12.dp))
        Text(value, color = CV.yellow, fontSize = 16.sp)
    }
}
