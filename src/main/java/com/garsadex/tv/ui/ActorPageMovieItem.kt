/*
 * Renders the movie at a grid index as a poster whose click reports that movie to onMovie.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.garsadex.tv.data.Movie

class ActorPageMovieItem(
    private val myMovies: List<Movie>,
    private val onMovie: (Movie) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val movie = myMovies[index]
        Poster(
            movie.name,
            if (movie.year > 0) movie.year.toString() else "",
            movie.icon,
            0f,
            onClick = remember(onMovie, movie) { ActorPageMovieClick(onMovie, movie) },
        )
    }
}
