/*
 * Draws one year chip per pair, labelled by its first value and marked when i equals yearIx; a
 * click reports the index, not the label.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class YearChipItem(private val items: List<Pair<String, Any?>>, private val yearIx: Int, private val onYear: (Int) -> Unit) {
    @Composable fun LazyItemScope.Content(i: Int) { val (l, _) = items[i]; Chip(l, i == yearIx) { onYear(i) } }
}
