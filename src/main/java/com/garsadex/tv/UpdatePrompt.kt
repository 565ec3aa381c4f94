/*
 * The update offer over every screen. It asks the panel once at start; a newer build that the
 * user did not put off is offered (Update now / Later), and Updater's download, install and
 * failure states show here. hold keeps it hidden while the crash report or a panel message popup
 * is up, so two dialogs never stack.
 */
package com.garsadex.tv

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.garsadex.tv.data.Updater
import com.garsadex.tv.data.Updater.St
import com.garsadex.tv.ui.CV
import kotlinx.coroutines.launch

@Composable
fun UpdatePrompt(hold: Boolean) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { Updater.check() }
    if (hold) return
    val info = Updater.available
    when (val st = Updater.state) {
        is St.Failed -> AlertDialog(
            onDismissRequest = { Updater.setState(St.Idle) },
            confirmButton = { TextButton({ Updater.setState(St.Idle) }) { Text("OK", color = CV.yellow) } },
            title = { Text("Update") },
            text = { Text(st.msg) },
        )
        // No buttons: the download ends by itself, and the install by UpdateReceiver.
        St.Downloading, St.Installing -> AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            text = { Text(if (st == St.Downloading) "Downloading GarsaDex ${info?.name ?: ""}…" else "Installing the update…") },
        )
        St.Idle -> if (info != null && info.code != Updater.laterCode) AlertDialog(
            onDismissRequest = { Updater.later() },
            confirmButton = { TextButton({ scope.launch { runInstall(Updater, ctx) } }) { Text("Update now", color = CV.yellow) } },
            dismissButton = { TextButton({ Updater.later() }) { Text("Later", color = CV.text) } },
            title = { Text("GarsaDex ${info.name} is available") },
            text = { Text("You have version ${BuildConfig.VERSION_NAME}.") },
        )
    }
}
