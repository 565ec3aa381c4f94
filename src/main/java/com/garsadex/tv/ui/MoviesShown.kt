/*
 * Builds the visible movie list: picks a source by category, filters by query and year, then sorts
 * except for the ordered special lists.
 */
package com.garsadex.tv.ui

import com.garsadex.tv.data.Library
import com.garsadex.tv.data.Movie
import com.garsadex.tv.data.Resume

fun moviesShown(
    movies: List<Movie>,
    resume: Resume,
    cat: String,
    q: String,
    yearIx: Int,
    sort: Int,
): List<Movie> {
    // Special categories keep the order of their id lists; blank and __recent mean all movies.
    var l = when (cat) {
        "__continue" -> pick(movies, resume.inProgress("m"))
        "__watched" -> pick(movies, Library.recent("movie"))
        "__favs" -> pick(movies, Library.favorites("movie"))
        "", "__recent" -> movies
        else -> movies.filter { it.categoryId == cat }
    }
    // Case-insensitive substring match on the trimmed query.
    if (q.isNotBlank()) l = l.filter { it.name.contains(q.trim(), true) }
    val yp = yearChips[yearIx].second
    if (yearIx > 0) l = l.filter { yp(it.year) }
    if (cat != "__continue" && cat != "__favs" && cat != "__watched") {
        l = when (sort) {
            1 -> l.sortedBy { it.name.lowercase() }
            2 -> l.sortedByDescending { it.year }
            3 -> l.sortedByDescending { it.rating }
            else -> l.sortedByDescending { it.added }
        }
        // Only an unfiltered __recent view is cut to its first 300 after sorting.
        if (cat == "__recent" && q.isBlank() && yearIx == 0) l = l.take(300)
    }
    return l
}

// Movies in the order of ids; ids without a matching movie are skipped.
private fun pick(all: List<Movie>, ids: List<Int>): List<Movie> {
    val by = all.associateBy { it.id }
    return ids.mapNotNull { by[it] }
}
