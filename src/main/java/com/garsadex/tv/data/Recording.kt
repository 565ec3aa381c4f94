/*
 * Holds one programme airing queued or captured for recording: channel, programme details, time
 * span, outcome state and output file.
 */
package com.garsadex.tv.data

// Local recording status/details. One record per programme occurrence, keyed
// by channel + start.
data class Recording(
    val chId: Int,
    val chName: String,
    val icon: String,
    val title: String,
    val desc: String,
    val start: Long,
    val end: Long,
    val state: String = "wait",   // e.g. wait | rec | fail | skip
    val path: String = "",        // file path of the recording
    val bytes: Long = 0,          // size in bytes
    val note: String = "",        // status note
) {
    /**
     * Example: channel 7 starting at 1000 gives "7:1000", so two records with equal channel and
     * start share one key.
     */
    val key get() = "$chId:$start"
}
