/*
 * Adapts a per-movie span function to an index-based one: it looks up myMovies at the index and
 * calls span with the grid's span scope as receiver.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.garsadex.tv.data.Movie

class ActorPageMovieSpan(
    private val span: LazyGridItemSpanScope.(Movie) -> GridItemSpan,
    private val myMovies: List<Movie>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, myMovies[index])
}
