/*
 * Channel entry whose radio flag is true only for type radio_streams.
 */
package com.garsadex.tv.data

data class Channel(
    val id: Int,
    val num: Int,
    val name: String,
    val icon: String,
    val categoryId: String,
    val epgId: String,
    val type: String = "live",
    val archiveDays: Int = 0,
) {
    val radio get() = type == "radio_streams"
}
