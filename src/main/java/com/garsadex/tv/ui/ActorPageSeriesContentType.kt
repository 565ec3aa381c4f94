/*
 * Maps a grid index to the content type of the series there, which may be null.
 */
package com.garsadex.tv.ui

import com.garsadex.tv.data.Series

class ActorPageSeriesContentType(
    private val contentType: (Series) -> Any?,
    private val mySeries: List<Series>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(mySeries[index])
}
