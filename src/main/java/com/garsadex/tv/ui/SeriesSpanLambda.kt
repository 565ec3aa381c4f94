/*
 * Adapts a per-series grid span function to an index-based one, passing the span scope through
 * unchanged.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.garsadex.tv.data.Series

class SeriesSpanLambda(
    private val span: (LazyGridItemSpanScope, Series) -> GridItemSpan,
    private val items: List<Series>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws, so the list must cover every index the grid asks for.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
