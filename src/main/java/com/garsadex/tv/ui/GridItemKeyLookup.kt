/*
 * Maps a grid index to the key of the movie at that index.
 */
package com.garsadex.tv.ui

import com.garsadex.tv.data.Movie

private class GridItemKeyLookup(private val key: (Movie) -> Any, private val movies: List<Movie>) :
        (Int) -> Any {
    override fun invoke(index: Int): Any = key(movies[index])
}
