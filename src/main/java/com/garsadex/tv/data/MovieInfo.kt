package com.garsadex.tv.data

/** Chi tiết phim VOD. */
data class MovieInfo(
    val plot: String, val cast: String, val director: String,
    val genre: String, val duration: String, val rating: Float,
    val backdrop: String, val poster: String, val released: String,
    val trailer: String = "",
)
