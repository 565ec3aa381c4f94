package com.garsadex.tv.data

/** Diễn viên / đạo diễn, kèm id các phim và series liên quan. */
data class Person(
    val id: Int,
    val name: String,
    val photo: String,
    val bio: String,
    val born: String,
    val died: String,
    val place: String,
    val movies: List<Int>,
    val series: List<Int>,
)
