/*
 * Draws one chip per genre and marks the chip whose value equals genre.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class GenreChipItem(private val items: List<String>, private val genre: String, private val onGenre: (String) -> Unit) {
    @Composable fun LazyItemScope.Content(i: Int) { val g = items[i]
        // An empty genre is labelled "All genres", but a click still passes the empty string.
        Chip(if (g.isEmpty()) "All genres" else g, g == genre) { onGenre(g) } }
}
