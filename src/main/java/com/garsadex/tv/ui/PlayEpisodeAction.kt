/*
 * Click handler that records the resume point, then passes the playlist, a start index and a start
 * position to onPlay.
 */
package com.garsadex.tv.ui

import com.garsadex.tv.PlayerActivity
import com.garsadex.tv.data.Episode
import com.garsadex.tv.data.Resume
import com.garsadex.tv.data.Series

/** Marks the series as resumed at this episode and plays the season list from it; a saved position
 *  of a minute or less starts from the beginning. */
internal class PlayEpisodeAction(val resume: Resume, val s: Series, val e: Episode, val onPlay: (List<PlayerActivity.Item>, Int, Long) -> Unit, val items: List<PlayerActivity.Item>, val allEps: List<Episode>, val p: Long) : () -> Unit {
    override fun invoke() {
        resume.touchSeries(s.id, e.id)
        // An id missing from allEps gives -1, which is coerced to the first item; p = 45_000
        // starts at 0.
        onPlay(
            items,
            allEps.indexOfFirst { it.id == e.id }.coerceAtLeast(0),
            if (p > 60_000L) p else 0L
        )
    }
}
