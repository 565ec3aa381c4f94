/*
 * Maps a grid index to the key of the series at that index.
 */
package com.garsadex.tv.ui

import com.garsadex.tv.data.Series

class ActorPageSeriesKey(
    private val key: (Series) -> Any,
    private val mySeries: List<Series>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(mySeries[index])
}
