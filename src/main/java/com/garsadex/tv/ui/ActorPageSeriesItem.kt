/*
 * Renders the series at a grid index as a poster, passing its name, a year caption and its cover,
 * and reports clicks to onSeries.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.garsadex.tv.data.Series

class ActorPageSeriesItem(
    private val mySeries: List<Series>,
    private val onSeries: (Series) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val series = mySeries[index]
        Poster(
            series.name,
            if (series.year > 0) series.year.toString() else "",
            series.cover,
            0f,
            onClick = remember(onSeries, series) { ActorPageSeriesClick(onSeries, series) },
        )
    }
}
