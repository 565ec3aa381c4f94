/*
 * Draws one chip of a lazy season row, finding its season number by index and selecting that
 * season on click.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** One chip of the season row, lit when it shows the selected season. */
internal class SeasonChip(val items: List<Int>, val season: MutableState<Int?>) {
    @Composable
    fun LazyItemScope.invoke(idx: Int) {
        val n = items[idx]
        Chip(
            when (n) {
                0 -> "Specials"
                else -> "Season $n"
            },
            n == season.value,
            remember(n) { SelectSeasonAction(n, season) }
        )
    }
}
