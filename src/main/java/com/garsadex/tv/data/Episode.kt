package com.garsadex.tv.data

/** One episode of a show. */
data class Episode(
    val id: Int,
    val season: Int,
    val num: Int,
    val title: String,
    val ext: String,
    val plot: String,
    val durationSecs: Int,
    val image: String,
)
