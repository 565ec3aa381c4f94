package com.garsadex.tv.data

/** The episodes of a series. */
data class SeriesInfo(
    val episodes: List<Episode>,
) {
    /** Distinct season numbers, ascending. */
    val seasons: List<Int> get() = episodes.map { it.season }.distinct().sorted()
}
