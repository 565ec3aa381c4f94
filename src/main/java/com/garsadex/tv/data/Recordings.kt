/*
 * Keeps the recordings list in memory, loads it once from JSON in SharedPreferences, and rewrites
 * the whole list after each change. Call init first: until then prefs is null, so maxConn reads 1
 * and nothing is persisted. All list access locks the object, and saved changes post a version
 * increment so Compose readers recompose.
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

// Locally stored recordings, persisted in SharedPreferences.
object Recordings {
    private var prefs: SharedPreferences? = null
    private var list = ArrayList<Recording>()
    var version by mutableIntStateOf(0); private set   // bumped on the main thread after changes
    private val main = Handler(Looper.getMainLooper())

    var maxConn: Int
        get() = prefs?.getInt("maxconn", 1) ?: 1
        set(v) { prefs?.edit()?.putInt("maxconn", v)?.apply() }

    @Synchronized
    fun init(ctx: Context) {
        if (prefs != null) return  // already loaded
        prefs = ctx.applicationContext.getSharedPreferences("recordings", Context.MODE_PRIVATE)
        // Malformed JSON, or any record lacking c, s or e, makes the whole load fall back to an
        // empty list.
        list = runCatching {
            val a = JSONArray(prefs?.getString("local", "[]") ?: "[]")
            (0 until a.length()).map { a.getJSONObject(it) }.map {
                Recording(it.getInt("c"), it.optString("n"), it.optString("i"), it.optString("t"),
                    it.optString("d"), it.getLong("s"), it.getLong("e"),
                    it.optString("st", "wait"), it.optString("f"), it.optLong("b"), it.optString("o"))
            }
        }.getOrDefault(emptyList()).toCollection(ArrayList())
    }

    /**
     * Writes every record with the same short keys init reads.
     */
    private fun save(bump: Boolean = true) {
        val a = JSONArray()
        for (r in list) a.put(JSONObject().put("c", r.chId).put("n", r.chName).put("i", r.icon)
            .put("t", r.title).put("d", r.desc).put("s", r.start).put("e", r.end)
            .put("st", r.state).put("f", r.path).put("b", r.bytes).put("o", r.note))
        prefs?.edit()?.putString("local", a.toString())?.apply()
        // version is Compose state, so the increment is posted to the main looper; quiet updates
        // skip it.
        if (bump) main.post { version++ }
    }

    /**
     * Returns a new sorted copy, newest start first, so callers can iterate it outside the lock.
     */
    @Synchronized fun all(): List<Recording> = list.sortedByDescending { it.start }
    @Synchronized fun get(key: String): Recording? = list.find { it.key == key }
    // any record that is not failed or skipped blocks re-adding the same airing
    @Synchronized
    fun has(chId: Int, start: Long): Boolean =
        list.any { it.chId == chId && it.start == start && it.state != "fail" && it.state != "skip" }
    @Synchronized fun active(): List<Recording> = list.filter { it.state == "rec" }
    @Synchronized fun waiting(): List<Recording> = list.filter { it.state == "wait" }
    @Synchronized fun recordingOn(chId: Int): Recording? = list.find { it.state == "rec" && it.chId == chId }

    @Synchronized
    fun add(r: Recording): Boolean {
        // a failed/skipped attempt is replaced so it can be retried
        if (list.any { it.key == r.key })
            // Example: an existing "3:500" in fail is dropped and the new record added; one in
            // wait or rec stays, so add returns false.
            list.removeAll { it.key == r.key && (it.state == "fail" || it.state == "skip") }
        if (list.any { it.key == r.key }) return false
        list.add(r); save(); return true
    }

    @Synchronized
    fun update(key: String, quiet: Boolean = false, f: (Recording) -> Recording) {
        val i = list.indexOfFirst { it.key == key }
        // Unknown keys are ignored, and f runs while the lock is held.
        if (i >= 0) { list[i] = f(list[i]); save(bump = !quiet) }
    }

    @Synchronized
    fun remove(key: String) {
        val r = list.find { it.key == key } ?: return
        // A failed file delete is swallowed, and the record is still removed.
        r.path.takeIf { it.isNotEmpty() }
            ?.let { runCatching { File(it).delete() } }
        list.removeAll { it.key == key }; save()
    }
}
