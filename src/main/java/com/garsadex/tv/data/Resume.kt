/*
 * Stores playback progress for any caller-built key under the suffixes .pos, .dur, .done and .at,
 * and per-series viewing data under "s<id>.at" and "s<id>.last", all in one private preferences
 * file. save writes the progress values that position, duration and watched read back. inProgress
 * and recentSeries scan every stored key and order the results by the .at timestamp, newest first.
 */
package com.garsadex.tv.data

import android.content.Context

/**
 * Resume positions, watched flags and recently-viewed series, persisted locally in
 * SharedPreferences.
 */
class Resume(context: Context) {

    /**
     * One file holds both item and series entries, so the key scans rely on prefix and suffix
     * matching; remainders that aren't numbers are dropped by toIntOrNull.
     */
    private val prefs = context.getSharedPreferences("resume", Context.MODE_PRIVATE)

    /** Last playback position in ms for the item, or 0 if never started/cleared. */
    fun position(key: String): Long = prefs.getLong("$key.pos", 0L)

    /** Total length in ms as seen at last playback (0 when unknown). */
    fun duration(key: String): Long = prefs.getLong("$key.dur", 0L)

    /** Whether the item has been marked watched (>92% finished at any point). */
    fun watched(key: String): Boolean = prefs.getBoolean("$key.done", false)

    /** Persist the playback position; finishing the item clears it and marks it watched. */
    fun save(key: String, pos: Long, dur: Long) {
        // Nothing is stored for an empty key or a non-positive duration, so items whose length is
        // unknown never appear in progress lists.
        if (key.isEmpty() || dur <= 0) return
        // For example, with dur 3,600,000 the threshold is 3,312,000, so pos 3,400,000 counts as
        // finished and the stored position becomes 0.
        val finished = pos > dur * 0.92
        // The done flag never clears: a later partial save keeps it true. The .at timestamp is
        // what inProgress sorts by.
        prefs.edit()
            .putLong("$key.pos", if (finished) 0L else pos)
            .putLong("$key.dur", dur)
            .putBoolean("$key.done", finished || watched(key))
            .putLong("$key.at", System.currentTimeMillis())
            .apply()
    }

    /** Ids with an in-progress position (more than 1 min in, not finished), newest first. */
    fun inProgress(prefix: String): List<Int> =
        prefs.all.keys
            .filter { it.startsWith(prefix) && it.endsWith(".pos") }
            .mapNotNull { key ->
                key.removeSuffix(".pos").takeIf { prefs.getLong(key, 0L) > 60_000 }
                    ?.let { base -> base to prefs.getLong("$base.at", 0L) }
            }
            .sortedByDescending { it.second }
            .mapNotNull { it.first.removePrefix(prefix).toIntOrNull() }

    /** Mark a series as just viewed, remembering the last episode the user opened. */
    fun touchSeries(seriesId: Int, episodeId: Int) {
        // This uses the same ".at" suffix as item progress, and recentSeries orders series by this
        // timestamp.
        prefs.edit()
            .putLong("s$seriesId.at", System.currentTimeMillis())
            .putInt("s$seriesId.last", episodeId)
            .apply()
    }

    /** The series' most recently opened episode id, or 0 if none. */
    fun lastEpisode(seriesId: Int): Int = prefs.getInt("s$seriesId.last", 0)

    /** Recently opened series ids, newest first. */
    fun recentSeries(): List<Int> =
        prefs.all.keys
            .filter { it.startsWith("s") && it.endsWith(".at") }
            .map { it.removePrefix("s").removeSuffix(".at") to prefs.getLong(it, 0L) }
            .sortedByDescending { it.second }
            .mapNotNull { it.first.toIntOrNull() }
}
