/*
 * Maps a grid index to the content type of the movie there, which may be null.
 */
package com.garsadex.tv.ui

import com.garsadex.tv.data.Movie

private class GridItemTypeLookup(
        private val contentType: (Movie) -> Any?,
        private val movies: List<Movie>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(movies[index])
    }
}
