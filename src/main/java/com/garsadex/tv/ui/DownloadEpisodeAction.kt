/*
 * Click handler that writes to one of three Compose states depending on the episode's download
 * state, so the screen reading them reacts.
 */
package com.garsadex.tv.ui

import androidx.compose.runtime.MutableState
import com.garsadex.tv.data.Download
import com.garsadex.tv.data.Episode
import com.garsadex.tv.data.Series

/** Asks to download a missing or failed episode, notes one that is already downloaded, and otherwise
 *  offers to stop the download in progress. */
internal class DownloadEpisodeAction(val dl: Download?, val e: Episode, val s: Series, val ask: MutableState<List<Download>?>, val dlMsg: MutableState<String?>, val stop: MutableState<Download?>) : () -> Unit {
    override fun invoke() {
        // Any state other than "fail" or "done", such as one still running, falls to the last
        // branch.
        if (dl == null || dl.state == "fail") {
            // A one-element list, built by downloadItem from the series and episode.
            ask.value = listOf(downloadItem(s, e))
        } else if (dl.state == "done") {
            dlMsg.value = "Episode ${e.num} is downloaded - it plays from this box."
        } else {
            stop.value = dl
        }
    }
}
