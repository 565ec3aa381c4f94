/*
 * Holds one download record whose key, byte counters and state feed the derived episode, id and
 * progress values.
 */
package com.garsadex.tv.data

/** A queued or finished download. */
data class Download(
    val key: String,          // "e<id>" for episodes
    val title: String,
    val icon: String,
    val ext: String,
    val seriesId: Int = 0,
    val state: String = "queue",
    val path: String = "",
    val total: Long = 0,
    val bytes: Long = 0,
    val added: Long = System.currentTimeMillis() / 1000,
    val doneAt: Long = 0,
    val note: String = "",
    val k: String = "",
    val iv: String = "",
) {
    val episode: Boolean get() = key.startsWith("e")
    val vodId: Int get() = key.drop(1).toIntOrNull() ?: 0
    /**
     * Clamped integer share, e.g. 50 of 200 bytes gives 25, and a zero total gives 0.
     */
    val percent: Int get() = if (total > 0) ((bytes * 100) / total).toInt().coerceIn(0, 100) else 0
}
