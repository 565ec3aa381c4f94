/*
 * Installs a single-tap handler that toggles the movie's favorite and increments a shared counter,
 * which grows on every toggle whether the favorite was added or removed.
 */
package com.garsadex.tv

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.garsadex.tv.data.Library
import com.garsadex.tv.data.Movie

internal suspend fun PointerInputScope.favoriteTapGestures(
    movie: Movie,
    lib: MutableIntState,
) {
    detectTapGestures(
        onTap = {
            Library.toggleFavorite("movie", movie.id)
            lib.intValue = lib.intValue + 1
        },
    )
}
