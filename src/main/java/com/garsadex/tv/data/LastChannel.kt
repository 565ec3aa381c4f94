/*
 * Stores the last TV and radio channel ids, plus one previous id per slot, in SharedPreferences.
 * init must run first; until then get and prev return 0 and set does nothing.
 */
package com.garsadex.tv.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Remembers the last live channel, with separate TV and radio slots.
 */
object LastChannel {
    private lateinit var prefs: SharedPreferences

    /** In-memory flag, not persisted. */
    var fromPlayer = false

    fun init(ctx: Context) { prefs = ctx.getSharedPreferences("last_channel", Context.MODE_PRIVATE) }

    fun get(radio: Boolean): Int =
        if (::prefs.isInitialized) prefs.getInt(if (radio) "radio" else "tv", 0) else 0

    /** Zap history: on every CHANGE the old channel becomes the previous one read by
     *  prev() (replaying the same channel doesn't consume it). Ids <= 0 are ignored. */
    fun set(radio: Boolean, id: Int) {
        if (id <= 0) return
        val key = if (radio) "radio" else "tv"
        val cur = get(radio)
        val e = if (::prefs.isInitialized) prefs.edit() else return
        // Example: with tv at 5, set(false, 7) stores tv_prev 5 and tv 7; calling set(false, 7)
        // again leaves tv_prev at 5.
        if (cur > 0 && cur != id) e.putInt("${key}_prev", cur)
        e.putInt(key, id).apply()
    }

    fun prev(radio: Boolean): Int =
        if (::prefs.isInitialized) prefs.getInt(if (radio) "radio_prev" else "tv_prev", 0) else 0
}
