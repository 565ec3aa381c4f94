/*
 * Holds the fields of one movie entry: id, display data, category and ext.
 */
package com.garsadex.tv.data

data class Movie(
    val id: Int,
    val name: String,
    val year: Int,
    val icon: String,
    val rating: Float,
    val added: Long,
    val categoryId: String,
    val ext: String,
)
