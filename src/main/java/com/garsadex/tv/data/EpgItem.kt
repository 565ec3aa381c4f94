package com.garsadex.tv.data

/** One guide programme. */
data class EpgItem(
    val title: String,
    val description: String,
    val start: Long,
    val end: Long,
    val archive: Boolean = false,
)
