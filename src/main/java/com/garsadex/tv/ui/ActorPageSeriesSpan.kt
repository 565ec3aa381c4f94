/*
 * Adapts a per-series span function to an index-based one: it looks up mySeries at the index and
 * calls span with the grid's span scope as receiver.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.garsadex.tv.data.Series

class ActorPageSeriesSpan(
    private val span: LazyGridItemSpanScope.(Series) -> GridItemSpan,
    private val mySeries: List<Series>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, mySeries[index])
}
