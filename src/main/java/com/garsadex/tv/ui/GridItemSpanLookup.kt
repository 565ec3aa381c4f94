/*
 * Adapts a per-movie span function to the index-based (scope, index) form a lazy grid calls,
 * resolving the movie at index first.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.garsadex.tv.data.Movie

private class GridItemSpanLookup(
        private val span: LazyGridItemSpanScope.(Movie) -> GridItemSpan,
        private val movies: List<Movie>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return scope.span(movies[index])
    }
}
