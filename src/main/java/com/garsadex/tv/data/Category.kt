package com.garsadex.tv.data

/** A live, VOD or series category as the panel lists it. */
data class Category(val id: String, val name: String)
