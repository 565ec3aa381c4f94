/*
 * Keeps a process-wide list of download records in memory, mirrored as one JSON array under a
 * single SharedPreferences key, and exposes a Compose-observable counter that changes after each
 * mutation. init must run first: before it, reads see an empty list and save changes memory only.
 * Every mutating method is synchronized, edits the list, then calls save, which serializes the
 * whole list and posts a version increment to the main thread. expiresAt combines finish or add
 * time with the stored account expiry, and prune and playable both use that rule.
 */
package com.garsadex.tv.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** In-memory + SharedPreferences copy of the downloads list. Changes bump
 *  [version] so observing UI recomposes. */
object Downloads {
    /** Downloads live 20 days after they finish. The clock starts when the file lands
     *  (doneAt), or when the download was added if it never finished. */
    const val KEEP_DAYS = 20

    /**
     * Set once by init; every persisted read and write checks isInitialized first, so calls made
     * before init touch memory only.
     */
    private lateinit var prefs: SharedPreferences
    private var list = ArrayList<Download>()

    // The version tick is bumped from a main-thread handler, not from whatever
    // thread updated the list.
    var version by mutableIntStateOf(0)
        private set
    /**
     * Each save posts its own increment, so several quick saves raise version several times.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @Synchronized
    fun init(ctx: Context) {
        // Repeat calls return early, so in-memory changes are never overwritten by a reload from
        // disk.
        if (::prefs.isInitialized) return
        prefs = ctx.applicationContext.getSharedPreferences("downloads", Context.MODE_PRIVATE)
        // A list that fails to parse is dropped as a whole.
        list = ArrayList(runCatching {
            // A missing key reads as an empty array. Rows use the same short keys as save; a row
            // without "key" throws and discards the whole list, while other missing fields default
            // to empty or zero, and state defaults to queue.
            val arr = JSONArray(prefs.getString("list", "[]") ?: "[]")
            (0 until arr.length()).map { arr.getJSONObject(it) }.map { o ->
                Download(
                    key = o.getString("key"),
                    title = o.optString("t"),
                    icon = o.optString("i"),
                    ext = o.optString("x"),
                    seriesId = o.optInt("sid"),
                    state = o.optString("st", "queue"),
                    path = o.optString("f"),
                    total = o.optLong("tot"),
                    bytes = o.optLong("b"),
                    added = o.optLong("a"),
                    doneAt = o.optLong("da"),
                    note = o.optString("o"),
                    k = o.optString("k"),
                    iv = o.optString("iv"),
                )
            }
        }.getOrDefault(emptyList()))
    }

    /** Account expiry as Unix seconds (0 = unknown). Caps every download's keep window. */
    var accountExp: Long
        get() = if (::prefs.isInitialized) prefs.getLong("accexp", 0) else 0
        set(v) { if (::prefs.isInitialized) prefs.edit().putLong("accexp", v).apply() }

    /** When a download expires: the keep window counts from when it FINISHED, capped
     *  by the account's expiry. */
    fun expiresAt(d: Download): Long {
        // All values are Unix seconds. Example: doneAt 1,000,000 gives keep 1,000,000 + 20 ×
        // 86,400 = 2,728,000; with accountExp 2,000,000 the result is 2,000,000.
        val base = if (d.doneAt > 0) d.doneAt else d.added
        val keep = base + KEEP_DAYS * 86_400L
        val acc = accountExp
        return if (acc > 0) minOf(keep, acc) else keep
    }

    /**
     * Only called from synchronized methods, so the list cannot change while it is serialized.
     */
    private fun save(bump: Boolean = true) {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject()
                .put("key", it.key).put("t", it.title).put("i", it.icon).put("x", it.ext)
                .put("sid", it.seriesId).put("st", it.state).put("f", it.path)
                .put("tot", it.total).put("b", it.bytes).put("a", it.added)
                .put("da", it.doneAt).put("o", it.note).put("k", it.k).put("iv", it.iv))
        }
        if (::prefs.isInitialized) prefs.edit().putString("list", arr.toString()).apply()
        if (bump) mainHandler.post { version++ }
    }

    /**
     * Returns a new list sorted newest-added first, so callers can iterate it outside the lock.
     */
    @Synchronized fun all(): List<Download> = list.sortedByDescending { it.added }
    @Synchronized fun get(key: String): Download? = list.firstOrNull { it.key == key }

    /** The next queued or running download, oldest first. */
    @Synchronized fun next(): Download? =
        list.filter { it.state == "queue" || it.state == "dl" }.minByOrNull { it.added }

    @Synchronized fun pending(): Boolean =
        list.any { it.state == "queue" || it.state == "dl" }

    /** Enqueue; returns false when the key is already present and has not failed. */
    @Synchronized fun add(d: Download): Boolean {
        val old = list.firstOrNull { it.key == d.key }
        if (old != null) {
            // A failed row is replaced and its file deleted; a row in any other state blocks the
            // add.
            if (old.state != "fail") return false
            runCatching { File(old.path).delete() }
            list.remove(old)
        }
        list += d
        save()
        return true
    }

    /** Patch one row; quiet skips publishing the change. */
    @Synchronized fun update(key: String, quiet: Boolean = false, f: (Download) -> Download) {
        val i = list.indexOfFirst { it.key == key }
        if (i < 0) return
        // The lambda's result replaces the row at the same index. quiet still persists the change
        // but posts no version increment.
        list[i] = f(list[i]); save(bump = !quiet)
    }

    @Synchronized fun remove(key: String) {
        val d = list.firstOrNull { it.key == key } ?: return
        // An empty path is skipped. A failed delete is ignored, and the record is removed anyway.
        if (d.path.isNotEmpty()) runCatching { File(d.path).delete() }
        list.removeAll { it.key == key }
        save()
    }

    /** Delete finished downloads past their keep window; returns how many were removed. */
    @Synchronized fun prune(): Int {
        val now = System.currentTimeMillis() / 1000
        // Only done rows expire here; queued, running and failed rows stay whatever their age.
        val dead = list.filter { it.state == "done" && expiresAt(it) <= now }
        dead.forEach { runCatching { File(it.path).delete() } }
        if (dead.isNotEmpty()) { list.removeAll(dead.toSet()); save() }
        return dead.size
    }

    /** The row that can actually be opened right now: done, inside its window and
     *  with its file on disk. */
    @Synchronized fun playable(key: String): Download? =
        list.firstOrNull {
            // A row at exactly its expiry second is not playable, matching the <= test in prune.
            it.key == key && it.state == "done" &&
                expiresAt(it) > System.currentTimeMillis() / 1000 &&
                File(it.path).exists()
        }
}
