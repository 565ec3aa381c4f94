/*
 * A no-argument click handler that passes its stored movie to onMovie.
 */
package com.garsadex.tv.ui

import com.garsadex.tv.data.Movie

internal class ActorPageMovieClick(
    private val onMovie: (Movie) -> Unit,
    private val movie: Movie,
) : Function0<Unit> {
    override fun invoke() {
        onMovie(movie)
    }
}
