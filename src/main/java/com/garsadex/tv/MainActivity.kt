/*
 * Helpers for the account screen's update note and for installing an update. Both suspend and hand
 * the work to Updater.
 */
package com.garsadex.tv

import android.content.Context
import androidx.compose.runtime.MutableState
import com.garsadex.tv.data.Updater

// Checks for an update and writes the result into the note shown on the account screen.
private suspend fun checkUpdateNote(updNote: MutableState<String>) {
    val info = Updater.check()
    if (info != null) Updater.forgetLater()
    // A null result from check means there is no update, so the up-to-date message is shown.
    updNote.value = info?.let { "GarsaDex ${it.name} is available." }
        ?: "You have the newest version."
}

// Downloads and installs the available update.
private suspend fun runInstall(updater: Updater, ctx: Context) {
    updater.downloadAndInstall(ctx)
}
