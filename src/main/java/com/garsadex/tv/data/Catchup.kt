/*
 * Builds archive stream URLs that replay part of a past programme and reports the programme's
 * length in milliseconds.
 */
package com.garsadex.tv.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Catch-up playback of a past time window from the provider archive. */
data class Catchup(
    val base: String,
    val streamId: Int,
    val start: Long,       // programme start (epoch s)
    val end: Long,         // programme end (epoch s)
    val tz: String,        // timezone for the URL timestamp
) {
    val lengthMs: Long get() = (end - start) * 1000
    fun url(fromSec: Long): String {
        // start aligned down to the whole minute; duration in minutes rounded up
        val startSec = fromSec / 60 * 60
        // Duration runs from the aligned start to the programme end. For example, end 3900 and
        // fromSec 3725 give startSec 3720 and durM 3. A seek at or past the end still gives 1.
        val durM = ((end - startSec + 59) / 60).coerceAtLeast(1)
        val f = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply {
            timeZone = TimeZone.getTimeZone(tz)
        }
        val stamp = f.format(Date(startSec * 1000))
        return "$base/${durM}/${stamp}/${streamId}.ts"
    }
}
