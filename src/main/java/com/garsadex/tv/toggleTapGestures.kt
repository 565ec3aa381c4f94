/*
 * Installs tap handling on a feed page. A double tap toggles the movie's favorite and bumps a
 * shared counter. A single tap pauses or resumes the player, but only when this page is the
 * current one.
 */
package com.garsadex.tv

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.garsadex.tv.data.Library
import com.garsadex.tv.data.Movie

internal suspend fun PointerInputScope.toggleTapGestures(
    movie: Movie,
    lib: MutableIntState,
    page: Int,
    cur: Int,
    activity: VerticalActivity,
    paused: MutableState<Boolean>,
) {
    detectTapGestures(
        onDoubleTap = {
            Library.toggleFavorite("movie", movie.id)
            lib.intValue = lib.intValue + 1
        },
        onTap = {
            if (page == cur) {
                paused.value = !paused.value
                // The player follows the new paused value, so the flag and the player stay in
                // step.
                activity.player.playWhenReady = !paused.value
            }
        },
    )
}
