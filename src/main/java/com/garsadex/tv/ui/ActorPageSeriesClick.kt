/*
 * A no-argument click handler that hands its stored series to onSeries when invoked.
 */
package com.garsadex.tv.ui

import com.garsadex.tv.data.Series

internal class ActorPageSeriesClick(
    private val onSeries: (Series) -> Unit,
    private val series: Series,
) : Function0<Unit> {
    override fun invoke() {
        onSeries(series)
    }
}
