/*
 * Keeps per-kind lists of integer video ids for favorites and recently watched entries, each saved
 * as one comma-joined string under a "fav." or "recent." key. Every read goes through get and
 * every write through put, which also bumps version so Compose readers recompose.
 */
package com.garsadex.tv.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** Favorites and Recently-Watched lists (video ids per kind), stored locally. */
object Library {
    /**
     * Stays null until init, and init never replaces it. Until then get returns an empty list, and
     * put writes nothing but still bumps version.
     */
    private var prefs: SharedPreferences? = null
    var version by mutableIntStateOf(0)
        private set   // bumps on any change so observers refresh

    fun init(ctx: Context) {
        if (prefs == null) {
            prefs = ctx.applicationContext.getSharedPreferences("library", Context.MODE_PRIVATE)
        }
    }

    /**
     * An empty stored string splits to one blank piece, which toIntOrNull drops, so the result is
     * an empty list.
     */
    private fun get(k: String): List<Int> =
        prefs?.getString(k, "")?.split(',')?.mapNotNull { it.toIntOrNull() } ?: emptyList()

    private fun put(k: String, l: List<Int>) {
        prefs?.edit()?.putString(k, l.joinToString(","))?.apply()
        version += 1
    }

    fun favorites(kind: String) = get("fav.$kind")
    fun isFavorite(kind: String, id: Int) = id in favorites(kind)

    /** Returns true if now a favorite. */
    fun toggleFavorite(kind: String, id: Int): Boolean {
        val l = favorites(kind)
        return if (id in l) {
            put("fav.$kind", l - id); false
        } else {
            put("fav.$kind", listOf(id) + l); true
        }
    }

    fun recent(kind: String) = get("recent.$kind")
    fun touchRecent(kind: String, id: Int) {
        if (id <= 0) return
        val l = recent(kind)
        // If the id is already first, the write is skipped and version does not bump.
        if (l.firstOrNull() == id) return
        // Moves id to the front without duplicating it and keeps at most 50 entries: [3,7,9]
        // touched with 7 becomes [7,3,9].
        put("recent.$kind", (listOf(id) + (l - id)).take(50))
    }

    fun clearRecent(kind: String) = put("recent.$kind", emptyList())

    /** Map a watched-history key (m/e/l...) to a (kind, id) library entry, or null. */
    fun fromKey(key: String, seriesId: Int): Pair<String, Int>? = when {
        key.startsWith("l") -> key.drop(1).toIntOrNull()?.let { "live" to it }
        key.startsWith("m") -> key.drop(1).toIntOrNull()?.let { "movie" to it }
        key.startsWith("e") && seriesId > 0 -> "series" to seriesId
        else -> null
    }
}
