/*
 * Turns a per-series key function into an index-based one over a fixed list.
 */
package com.garsadex.tv.ui

import com.garsadex.tv.data.Series

class SeriesKeyLambda(
    private val key: (Series) -> Any,
    private val items: List<Series>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
