/*
 * Reacts to the player owned by the activity on behalf of a paged feed. When playback ends, it
 * either animates the pager forward inside the given coroutine scope or restarts the player. When
 * playback fails, it writes a message into shared Compose state for the UI to show.
 */
package com.garsadex.tv

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import com.garsadex.tv.data.Movie
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Advances the feed when a video ends (looping the last one) and maps HTTP failures to user messages.
internal class PlaybackListener(
    private val pager: PagerState,
    private val list: List<Movie>,
    private val scope: CoroutineScope,
    private val activity: VerticalActivity,
    private val errorState: MutableState<String?>,
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_ENDED) {
            // Uses settledPage, the last resting page, rather than a swipe still in progress; with
            // five movies, an end on page 4 restarts playback instead of scrolling.
            if (pager.settledPage < list.size - 1)
                scope.launch { pager.animateScrollToPage(pager.settledPage + 1) }
            else { activity.player.seekTo(0); activity.player.play() }
        }
    }

    override fun onPlayerError(e: PlaybackException) {
        // Errors not caused by a bad HTTP response code give null and fall to the generic message.
        val code = (e.cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode
        errorState.value =
            when (code) {
                403, 404 -> "This video isn't ready on the server yet."
                401 -> "Your account can't play this video."
                else -> "Couldn't play this video. Check your connection."
            }
    }
}
