/*
 * Maps a grid index to a content type by applying the per-series function to that entry.
 */
package com.garsadex.tv.ui

import com.garsadex.tv.data.Series

class SeriesContentTypeLambda(
    private val contentType: (Series) -> Any?,
    private val items: List<Series>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
