/*
 * Maps a grid index to the content type of the movie there, which may be null.
 */
package com.garsadex.tv.ui

import com.garsadex.tv.data.Movie

class ActorPageMovieContentType(
    private val contentType: (Movie) -> Any?,
    private val myMovies: List<Movie>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(myMovies[index])
}
