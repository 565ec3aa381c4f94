/*
 * Maps a grid index to the key of the movie at that index.
 */
package com.garsadex.tv.ui

import com.garsadex.tv.data.Movie

class ActorPageMovieKey(
    private val key: (Movie) -> Any,
    private val myMovies: List<Movie>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(myMovies[index])
}
