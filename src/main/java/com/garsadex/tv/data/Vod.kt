/*
 * Holds shared helpers for the VOD screens. They parse loosely typed feed values and start
 * trailers. str turns any JSON value into text, and firstImage then pulls a URL out of the array
 * blobs it builds. A trailer goes through youtubeId first. It tries TrailerActivity, then YouTube
 * apps, then any viewer.
 */
package com.garsadex.tv.data

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.JsonReader
import android.util.JsonToken
import android.widget.Toast
import com.garsadex.tv.TrailerActivity

/** VOD helpers shared by movie rows and the series screen. */
object Vod {
    // word-bounded year anywhere in a title, e.g. "Batman Begins (2005)"; last match = release year
    private val yearRx = Regex("(?:^|[\\s(\\[.\\-])((?:19|20)\\d\\d)(?:$|[\\s)\\].\\-])")

    /** Year from a leading yyyy-mm date if present, else the last year embedded in the text. */
    fun year(s: String?): Int {
        if (s.isNullOrBlank()) return 0
        // A leading date wins, so "2005-06-15" gives 2005.
        Regex("^((?:19|20)\\d\\d)-\\d\\d").find(s.trim())?.let { return it.groupValues[1].toInt() }
        // For "1917 (2019)" both years match and the last gives 2019. Text with no year gives 0.
        return yearRx.findAll(s).lastOrNull()?.groupValues?.get(1)?.toIntOrNull() ?: 0
    }

    /** Split a messy genre string ("Drama, Romance" / "Comedy, Thriller / ..." /
     *  "Aksiyon | ...") into clean individual genre chips. */
    fun splitGenres(g: String): List<String> =
        g.split(',', '/', '&', '|')
            .map { it.trim() }
            .filter { it.length in 3..24 }
            .map { if (it.isNotEmpty()) it[0].uppercase() + it.substring(1) else it }
            .distinct()

    /**
     * Some feeds encode `movie_image`/`cover_big` as a raw JSON-array blob like
     * `["https://..cover1.jpg","https://..cover2.jpg"]` instead of a plain URL.
     * Pick the first http(s) URL out of such a blob so posters/covers render.
     */
    fun firstImage(v: String?): String {
        if (v.isNullOrBlank()) return ""
        val s = v.trim()
        // Text that does not start with "[" is returned trimmed as-is, even if it is not a URL.
        if (!s.startsWith("[")) return s
        // grab the first quoted http(s) URL, unescaping \/ as you go
        val m = Regex("\"(https?:[^\"]+)\"").find(s)
        // An array with no quoted http(s) entry gives "".
        return m?.groupValues?.get(1)?.replace("\\/", "/") ?: ""
    }

    /** Read any JSON field as a readable string, even when feeds serialize richer types
     *  than expected — JSON arrays ("backdrop_path":["a.jpg","b.jpg"]), numbers, booleans.
     *  Arrays are flattened to their quoted leaf strings so URL extraction (firstImage)
     *  still finds real URLs. Other values are skipped and read as empty. */
    fun str(r: JsonReader): String = when (r.peek()) {
        // Numbers come back as their text, so 7.5 reads as "7.5".
        JsonToken.STRING, JsonToken.NUMBER -> r.nextString()
        JsonToken.BOOLEAN -> r.nextBoolean().toString()
        JsonToken.NULL -> { r.nextNull(); "" }
        JsonToken.BEGIN_ARRAY -> {
            val sb = StringBuilder("[")
            r.beginArray()
            while (r.hasNext()) {
                // Each string is wrapped in quotes and followed by a comma, so ["a","b"] becomes
                // ["a","b",]. Non-string elements are skipped.
                if (r.peek() == JsonToken.STRING) sb.append('"').append(r.nextString()).append("\",")
                else r.skipValue()
            }
            r.endArray()
            sb.append(']').toString()
        }
        else -> { r.skipValue(); "" }
    }

    /** Extract a YouTube video id from a bare id or any common YouTube URL form. */
    fun youtubeId(v: String): String {
        val s = v.trim()
        // An input that is exactly 11 id characters is taken as a bare id.
        if (s.matches(Regex("^[A-Za-z0-9_-]{11}$"))) return s
        return Regex("(?:v=|youtu\\.be/|embed/|shorts/)([A-Za-z0-9_-]{11})").find(s)
            ?.groupValues?.get(1).orEmpty()
    }

    /**
     * Play a trailer in our own [TrailerActivity]; if that can't be started,
     * fall back to [openTrailerExternal].
     */
    fun openTrailer(ctx: Context, raw: String): Boolean {
        val id = youtubeId(raw)
        // With no id, nothing is started and false is returned.
        if (id.isEmpty()) return false
        return try {
            ctx.startActivity(Intent(ctx, TrailerActivity::class.java).putExtra("id", id))
            true
        } catch (e: Exception) {
            // TrailerActivity failed to start — fall back to external YouTube
            openTrailerExternal(ctx, raw)
        }
    }

    /**
     * Hand off to an installed YouTube app, else to any app that can view the URL.
     * Shows a toast and returns false when nothing can open it.
     */
    fun openTrailerExternal(ctx: Context, raw: String): Boolean {
        val id = youtubeId(raw)
        if (id.isEmpty()) return false
        val uri = Uri.parse("https://www.youtube.com/watch?v=$id")
        // Try the YouTube-specific, TV-friendly apps first.
        val ytPkgs = listOf("com.google.android.youtube.tv", "com.google.android.youtube",
            "com.amazon.firetv.youtube")
        for (p in ytPkgs) {
            try {
                ctx.startActivity(Intent(Intent.ACTION_VIEW, uri).setPackage(p)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                // Stops at the first listed package that has a matching activity.
                // ActivityNotFoundException moves on to the next one, while other exceptions
                // propagate.
                return true
            } catch (_: ActivityNotFoundException) {}
        }
        // Any app that handles the URL, e.g. a browser
        try {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return true
        } catch (_: ActivityNotFoundException) {}
        Toast.makeText(ctx, "Install the YouTube app to watch trailers", Toast.LENGTH_LONG).show()
        return false
    }

    /** m:ss / h:mm:ss. */
    fun clock(ms: Long): String {
        // Negative input clamps to 0:00. For example, 3725000 ms gives 1:02:05 and 65000 gives
        // 1:05.
        val t = (ms / 1000).coerceAtLeast(0); val h = t / 3600; val m = (t % 3600) / 60; val s = t % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }
}
