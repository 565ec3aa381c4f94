/*
 * Builds the visible series list in a fixed order: it picks the base by category, narrows it by
 * query, year chip and genre, and then sorts it. Continue-watching and favorites keep the order of
 * their source.
 */
package com.garsadex.tv.ui

import androidx.compose.runtime.MutableState

import com.garsadex.tv.data.Library
import com.garsadex.tv.data.Resume
import com.garsadex.tv.data.Series

/** Filters and sorts the series list by category (including the continue-watching and favorites pseudo-categories), search query, year chip and genre. */
internal fun shownSeries(r: Resume, list: List<Series>, cat: String, q: String, yr: Int, genre: String, sort: Int): List<Series> {
    val base = when (cat) {
        "", "__recent" -> list
        "__continue" -> { val byId = list.associateBy { it.id }; r.recentSeries().mapNotNull { byId[it] } }
        // Favorites pseudo-category, in the saved favorites order.
        "__favs" -> { val byId = list.associateBy { it.id }; Library.favorites("series").mapNotNull { byId[it] } }
        else -> list.filter { it.categoryId == cat }
    }
    var out = base
    if (q.isNotBlank()) out = out.filter { it.name.contains(q.trim(), true) || it.cast.contains(q.trim(), true) }
    // yearChips is read even when yr is 0, so yr must be a valid chip index; chip 0 never filters.
    val (_, yp) = yearChips[yr]; if (yr > 0) out = out.filter { yp(it.year) }
    if (genre.isNotEmpty()) out = out.filter { genre in it.genres }
    if (cat != "__continue" && cat != "__favs") out = when (sort) {
        // Any sort value other than 1 to 3 orders by updated, newest first.
        1 -> out.sortedBy { it.name.lowercase() }; 2 -> out.sortedByDescending { it.year }
        3 -> out.sortedByDescending { it.rating }; else -> out.sortedByDescending { it.updated }
    }
    return out
}
