/*
 * Renders one series poster for each grid index. The year is shown only when it is positive. The
 * favorite mark is shown only when lib is non-negative and the library lists the series id.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.garsadex.tv.data.Library
import com.garsadex.tv.data.Series

class SeriesGridItem(
    private val items: List<Series>,
    private val lib: Int,
    private val stack: SnapshotStateList<Any>,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        val s = items[index]
        Poster(s.name, if (s.year > 0) s.year.toString() else "", s.cover, 0f,
            favorite = lib >= 0 && Library.isFavorite("series", s.id),
            onClick = remember(s) { { pushSeries(stack, s) } })
    }
}
