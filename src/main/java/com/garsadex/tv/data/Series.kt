/*
 * Holds a listed series' details; trailer defaults to empty when not supplied.
 */
package com.garsadex.tv.data

/** A series title as listed. */
data class Series(
    val id: Int,
    val name: String,
    val year: Int,
    val cover: String,
    val plot: String,
    val cast: String,
    val director: String,
    val genre: String,
    val rating: Float,
    val categoryId: String,
    val updated: Long,
    val backdrop: String,
    val trailer: String = "",
) {
    /**
     * Parsed from genre on first access and cached; as a body property it is left out of equals,
     * hashCode and copy.
     */
    val genres: List<String> by lazy { Vod.splitGenres(genre) }
}
