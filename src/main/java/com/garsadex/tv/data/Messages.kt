/*
 * Holds the messages sent by the panel. refresh fetches a JSON payload, applies its theme through
 * Season, replaces current, and merges new ids into a saved history of at most 50. init must run
 * before any call that reaches prefs, because prefs() throws while ctx is null. Popups show one at
 * a time: nextPopup picks the first unseen popup in current, and markSeen records its id and bumps
 * seenVersion so callers ask again.
 */
package com.garsadex.tv.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garsadex.tv.ui.Season
import org.json.JSONArray
import org.json.JSONObject

object Messages {
    /**
     * Replaced as a whole on each successful refresh; nextPopup and bannerText read from it.
     */
    var current: List<Msg> by mutableStateOf(emptyList()); private set
    /** Messages received so far, newest first, at most 50. */
    var history: List<Msg> by mutableStateOf(emptyList()); private set
    /** Bump when a popup is dismissed so the shell re-checks for the next one. */
    var seenVersion by mutableStateOf(0); private set

    private var ctx: Context? = null
    private const val PREFS = "messages"

    fun init(c: Context) {
        ctx = c.applicationContext
        // A missing or unparsable saved history falls back to an empty list instead of failing
        // init.
        history = try { parse(JSONArray(prefs().getString("history", "[]"))) } catch (_: Throwable) { emptyList() }
    }

    private fun prefs() = checkNotNull(ctx).getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun parse(a: JSONArray) = (0 until a.length()).mapNotNull { i ->
        val o = a.optJSONObject(i) ?: return@mapNotNull null
        Msg(o.optString("id"), o.optString("title"), o.optString("text"),
            o.optBoolean("popup"), o.optBoolean("banner"),
            o.optLong("start"), o.optLong("end"))
    }.filter { it.id.isNotEmpty() && it.text.isNotBlank() }

    private fun toJson(m: Msg) = JSONObject().put("id", m.id).put("title", m.title)
        .put("text", m.text).put("popup", m.popup).put("banner", m.banner)
        .put("start", m.start).put("end", m.end)

    /** Fetches the panel's current messages and theme, and adds new messages to the saved history. */
    suspend fun refresh(x: Xtream) {
        // If the fetch or the JSON fails, refresh returns early and leaves current and history
        // unchanged.
        val j = try { JSONObject(x.messagesJson()) } catch (_: Throwable) { return }
        val msgs = try { parse(j.optJSONArray("messages") ?: JSONArray()) } catch (_: Throwable) { return }
        // A bad theme is ignored, so it never blocks the message update.
        try { Season.apply(j.optJSONObject("theme"), x.base) } catch (_: Throwable) {}
        current = msgs   // banners and the visible strip follow the panel
        // Messages whose id is not in the history yet are added to it, newest first, and saved.
        val known = history.map { it.id }.toSet()
        val fresh = msgs.filter { it.id !in known }
        if (fresh.isNotEmpty()) {
            // New messages are sorted by start and placed ahead of the old history. Example: 45
            // known plus 10 fresh keeps the 10 fresh and the 40 newest known.
            history = (fresh.sortedByDescending { it.start } + history).take(50)
            val arr = JSONArray(); history.forEach { arr.put(toJson(it)) }
            prefs().edit().putString("history", arr.toString()).apply()
        }
    }

    /** The first popup message not yet seen, or null. */
    fun nextPopup(): Msg? {
        // Reading seenVersion here makes a composable caller re-run after markSeen.
        seenVersion  // track dependency
        val seen = prefs().getStringSet("seen", emptySet()) ?: emptySet()
        return current.firstOrNull { it.popup && it.id !in seen }
    }

    fun markSeen(m: Msg) {
        val s = (prefs().getStringSet("seen", emptySet()) ?: emptySet()).toMutableSet()
        // Seen ids are never removed, so each popup id is shown at most once, even if the panel
        // sends it again.
        s.add(m.id); prefs().edit().putStringSet("seen", s).apply(); seenVersion++
    }

    /** Marquee text for active banner messages. */
    fun bannerText(): String = current.filter { it.banner }
        .joinToString("        •        ") {
            (if (it.title.isNotBlank()) "${it.title}: " else "") + it.text.replace(Regex("\\s*\\n+\\s*"), "  ")
        }
}
