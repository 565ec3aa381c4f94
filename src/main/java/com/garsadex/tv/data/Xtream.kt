/*
 * Talks to an Xtream Codes style panel over HTTP: it fetches account status, live channels,
 * programme guides, movie and series listings and detail records, and builds playable stream URLs.
 * Every request carries the URL-encoded user and password, and all network work runs on
 * Dispatchers.IO inside suspend functions. Small listings go through get() and are parsed whole
 * with org.json, while the large VOD listings stream through JsonReader one object at a time.
 * login() should run first, since it sets serverTz, which catchup() later hands on. Live channels
 * and categories are kept in VodCache after the first fetch.
 */
package com.garsadex.tv.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the Xtream Codes player API and the panel's cv*.php helpers.
 */
class Xtream(server: String, private val user: String, private val pass: String) {
    val base = server.trim().trimEnd('/').let { if (it.startsWith("http")) it else "http://$it" }
    /**
     * Encoded once here and reused in every query string and stream path below.
     */
    private val encUser = enc(user)
    private val encPass = enc(pass)

    val username get() = user

    /**
     * URLEncoder turns a space into "+", which a URL path would keep as a literal plus, so it is
     * swapped for "%20". A real "+" in a password is already "%2B" and is left alone, so "a b+c"
     * becomes "a%20b%2Bc".
     */
    private fun enc(s: String) = java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /**
     * `params` must start with "&" because it is appended straight after the password.
     */
    private suspend fun get(params: String): String = withContext(Dispatchers.IO) {
        val c = URL("$base/player_api.php?username=$encUser&password=$encPass$params")
            .openConnection() as HttpURLConnection
        // Both timeouts are in milliseconds.
        c.connectTimeout = 10000; c.readTimeout = 60000
        c.setRequestProperty("User-Agent", "GarsaDex/1.0")
        try {
            // A 404 is reported as a refused login rather than a generic server error.
            if (c.responseCode == 404) throw LoginRefused()
            if (c.responseCode != 200) throw XtreamException("Server answered ${c.responseCode}")
            // The whole body is read into one string, so this suits only small responses.
            c.inputStream.bufferedReader().use { it.readText() }
        } finally { c.disconnect() }
    }

    /** Server timezone from server_info.timezone, handed to catch-up requests. */
    var serverTz: String = "America/New_York"

    /** Login + account status. Throws a human error if the account is refused/expired/bad. */
    suspend fun login(): Account {
        // XtreamException is rethrown untouched so its message, such as "Server answered 500",
        // reaches the caller. Any other failure is replaced by the reachability message.
        val txt = try { get("") } catch (e: XtreamException) { throw e }
        catch (e: Exception) { throw XtreamException("Cannot reach the server. Check the address and your internet.") }
        // A body that is not JSON is treated as bad credentials.
        val root = try { JSONObject(txt) } catch (e: Exception) { throw XtreamException("Wrong username or password.") }
        val ui = root.optJSONObject("user_info") ?: throw XtreamException("Wrong username or password.")
        if (ui.optInt("auth", 0) != 1) throw XtreamException("Wrong username or password.")
        val status = ui.optString("status", "")
        // The check ignores case, so "active" passes. Any other value is put into the message, for
        // example "This account is Expired."
        if (!status.equals("Active", true)) throw XtreamException("This account is $status.")
        // optString gives "" for a missing timezone, and the blank check keeps the previous
        // serverTz in that case.
        root.optJSONObject("server_info")?.optString("timezone")?.let { if (it.isNotBlank()) serverTz = it }
        // Each value is read with optString and then converted, so a field sent as a number or as
        // a numeric string parses the same way. A missing or non-numeric max_connections falls
        // back to 1.
        return Account(
            status = status,
            expires = ui.optString("exp_date", "").toLongOrNull(),
            maxConnections = ui.optString("max_connections", "1").toIntOrNull() ?: 1,
            activeConnections = ui.optString("active_cons", "0").toIntOrNull() ?: 0,
            created = ui.optString("created_at", "").toLongOrNull(),
            trial = ui.optString("is_trial", "0") == "1",
        )
    }

    /** Site messages from the cvmsg.php helper, returned as raw JSON text. */
    suspend fun messagesJson(): String = withContext(Dispatchers.IO) {
        // Unlike get(), a 404 here is just another non-200 status.
        val c = URL("$base/cvmsg.php?username=$encUser&password=$encPass")
            .openConnection() as HttpURLConnection
        c.connectTimeout = 10000; c.readTimeout = 20000
        c.setRequestProperty("User-Agent", "GarsaDex/1.0")
        try {
            if (c.responseCode != 200) throw XtreamException("Server answered ${c.responseCode}")
            c.inputStream.bufferedReader().use { it.readText() }
        } finally { c.disconnect() }
    }

    // The whole live list, fetched once and then served from VodCache.
    suspend fun allLive(): List<Channel> {
        // Runs first so the categories are cached and passed to Parental even when the channel
        // list itself is already cached.
        allLiveCats()
        VodCache.live?.let { return it }
        // A null category requests every stream in one call. distinctBy keeps the first row for
        // each repeated stream id.
        val all = liveStreams(null).distinctBy { it.id }
        VodCache.live = all
        return all
    }

    /**
     * On a cache hit the categories are still passed to Parental on every call.
     */
    suspend fun allLiveCats(): List<Category> =
        VodCache.liveCats?.also { Parental.addCategories(it) }
            ?: liveCategories().distinctBy { it.id }
                .also { VodCache.liveCats = it; Parental.addCategories(it) }

    /** Catch-up listings of a channel via get_simple_data_table. */
    suspend fun archiveEpg(streamId: Int): List<EpgItem> {
        // Any exception, from the network or from JSON parsing, yields an empty list instead of
        // propagating.
        val root = try {
            JSONObject(get("&action=get_simple_data_table&stream_id=$streamId"))
        } catch (_: Exception) { return emptyList() }
        val list = root.optJSONArray("epg_listings") ?: return emptyList()
        // Rows whose end is not after their start are dropped, so start=100 with end=100 is
        // removed. Only the first row for each start time is kept, and the result is sorted by
        // start.
        return (0 until list.length()).mapNotNull { list.optJSONObject(it) }.map {
            EpgItem(
                title = decodeBase64(it.optString("title")).trim(),
                description = decodeBase64(it.optString("description")).trim(),
                start = it.optString("start_timestamp").toLongOrNull() ?: 0L,
                end = it.optString("stop_timestamp").toLongOrNull() ?: 0L,
                archive = it.optString("has_archive") == "1",
            )
        }.filter { it.end > it.start }.distinctBy { it.start }.sortedBy { it.start }
    }

    /** Catch-up request built on the panel's /timeshift/{u}/{p} path. */
    fun catchup(streamId: Int, start: Long, end: Long) =
        Catchup("$base/timeshift/$encUser/$encPass", streamId, start, end, serverTz)

    /**
     * arr() returns an empty list for a body that is not an array, so a bad reply gives no
     * categories.
     */
    suspend fun liveCategories(): List<Category> =
        arr(get("&action=get_live_categories")).map {
            Category(it.optString("category_id"), it.optString("category_name").trim())
        }

    suspend fun liveStreams(categoryId: String? = null): List<Channel> {
        // With a null category the query carries no category_id.
        val p = if (categoryId == null) "" else "&category_id=$categoryId"
        return arr(get("&action=get_live_streams$p")).map {
            // archiveDays is set only when tv_archive is "1". For example, tv_archive "1" with
            // duration "7" gives 7, while tv_archive "0" gives 0 whatever the duration.
            val ca = it.optString("tv_archive") == "1"
            Channel(
                id = it.optInt("stream_id"),
                num = it.optInt("num"),
                name = it.optString("name").trim(),
                icon = it.optString("stream_icon"),
                categoryId = it.optString("category_id"),
                epgId = it.optString("epg_channel_id"),
                type = it.optString("stream_type", "live"),
                archiveDays = if (ca) it.optString("tv_archive_duration").toIntOrNull() ?: 0 else 0,
            )
        }
    }

    /**
     * Programmes come back without trim or sort, in server order.
     */
    suspend fun shortEpg(streamId: Int, limit: Int = 4): List<EpgItem> {
        val root = try {
            JSONObject(get("&action=get_short_epg&stream_id=$streamId&limit=$limit"))
        } catch (e: Exception) { return emptyList() }
        val list = root.optJSONArray("epg_listings") ?: return emptyList()
        // Timestamps are in seconds and now is in milliseconds, hence the `* 1000` in the filter.
        // Only programmes that have not yet ended are kept.
        val now = System.currentTimeMillis()
        return (0 until list.length()).map { list.getJSONObject(it) }.map {
            EpgItem(
                title = decodeBase64(it.optString("title")),
                description = decodeBase64(it.optString("description")),
                start = it.optString("start_timestamp").toLongOrNull() ?: 0L,
                end = it.optString("stop_timestamp").toLongOrNull() ?: 0L,
            )
        }.filter { it.end * 1000 > now }
    }

    /**
     * The encoded credentials become path segments, which is why enc() uses %20.
     */
    fun liveUrl(streamId: Int) = "$base/live/$encUser/$encPass/$streamId.ts"
    /**
     * A blank extension falls back to mp4, so id 12 with "" gives ".../12.mp4".
     */
    fun movieUrl(id: Int, ext: String) = "$base/movie/$encUser/$encPass/$id.${ext.ifBlank { "mp4" }}"
    fun episodeUrl(id: Int, ext: String) = "$base/series/$encUser/$encPass/$id.${ext.ifBlank { "mp4" }}"

    /** Cast and person lookups through the cvactor.php helper. Null on any failure. */
    private suspend fun actorApi(q: String): JSONObject? = withContext(Dispatchers.IO) {
        // The outer catch turns every failure, including malformed JSON, into null.
        try {
            val c = URL("$base/cvactor.php?username=$encUser&password=$encPass$q")
                .openConnection() as HttpURLConnection
            c.connectTimeout = 10000; c.readTimeout = 30000
            c.setRequestProperty("User-Agent", "GarsaDex/1.0")
            try {
                // A non-200 status also gives null.
                if (c.responseCode != 200) null
                else c.inputStream.bufferedReader().use { JSONObject(it.readText()) }
            } finally { c.disconnect() }
        } catch (_: Exception) { null }
    }

    suspend fun cast(type: String, id: Int): List<CastMember> {
        val root = actorApi("&a=cast&type=$type&id=$id") ?: return emptyList()
        val arr = root.optJSONArray("cast") ?: return emptyList()
        return (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            // Entries with id 0, which is what optInt returns for a missing id, and entries with
            // blank names are dropped.
            CastMember(it.optInt("id"), it.optString("name"), it.optString("role"), it.optString("photo"))
        }.filter { it.id > 0 && it.name.isNotBlank() }
    }

    suspend fun person(id: Int): Person? {
        val p = actorApi("&a=person&id=$id") ?: return null
        // A reply with an "error" key is reported as no person.
        if (p.has("error")) return null
        return Person(id, p.optString("name"), p.optString("photo"), p.optString("bio"),
            p.optString("born"), p.optString("died"), p.optString("place"),
            p.personInts("movies"), p.personInts("series"))
    }

    private fun JSONObject.personInts(k: String): List<Int> {
        val a = optJSONArray(k) ?: return emptyList()
        // Non-numeric array elements become 0 through optInt.
        return (0 until a.length()).map { a.optInt(it) }
    }

    /** player_api.php GET, read through a streaming JsonReader. */
    private suspend fun <T> stream(params: String, read: (android.util.JsonReader) -> T): T =
        streamUrl("$base/player_api.php?username=$encUser&password=$encPass$params", read)

    /**
     * The VOD listing from the cvvod.php helper; any failure falls through to the
     * plain player_api call.
     */
    private suspend fun <T> list(a: String, params: String, read: (android.util.JsonReader) -> T): T =
        try {
            // If the helper call fails at any point, including an exception thrown by `read`
            // partway through the body, the same `read` runs again on the player_api response.
            // Callers must therefore build their results inside `read`, as movies() and
            // seriesList() do with `out`, so rows from a failed first try are thrown away.
            streamUrl("$base/cvvod.php?username=$encUser&password=$encPass&a=$a", read)
        } catch (_: Exception) {
            stream(params, read)
        }

    private suspend fun <T> streamUrl(url: String, read: (android.util.JsonReader) -> T): T =
        withContext(Dispatchers.IO) {
            val c = URL(url).openConnection() as HttpURLConnection
            // The long read timeout allows for very large listings.
            c.connectTimeout = 10000; c.readTimeout = 120000
            c.setRequestProperty("User-Agent", "GarsaDex/1.0")
            try {
                if (c.responseCode != 200) throw XtreamException("Server answered ${c.responseCode}")
                // `read` consumes the stream while the connection is still open, and `use` closes
                // the reader before disconnect() runs.
                android.util.JsonReader(c.inputStream.reader().buffered()).use { read(it) }
            } finally { c.disconnect() }
        }

    /** JsonReader walk of an array of flat objects; one object in memory at a time. */
    private fun objects(r: android.util.JsonReader, one: (Map<String, String>) -> Unit) {
        // A top-level value that is not an array, such as an error object, is skipped and produces
        // no rows.
        if (r.peek() != android.util.JsonToken.BEGIN_ARRAY) { r.skipValue(); return }
        r.beginArray()
        while (r.hasNext()) {
            // Array elements that are not objects are skipped one by one.
            if (r.peek() != android.util.JsonToken.BEGIN_OBJECT) { r.skipValue(); continue }
            val row = HashMap<String, String>(24)
            r.beginObject()
            // Every field of the object is stored under its name. A repeated key keeps its last
            // value.
            while (r.hasNext()) row[r.nextName()] = Vod.str(r)
            r.endObject()
            one(row)
        }
        r.endArray()
    }

    suspend fun vodCategories(): List<Category> =
        arr(get("&action=get_vod_categories")).map {
            Category(it.optString("category_id"), it.optString("category_name").trim())
        }

    suspend fun seriesCategories(): List<Category> =
        arr(get("&action=get_series_categories")).map {
            Category(it.optString("category_id"), it.optString("category_name").trim())
        }

    suspend fun movies(): List<Movie> = list("movies", "&action=get_vod_streams") { r ->
        val out = ArrayList<Movie>(50_000)
        objects(r) { f ->
            val name = (f["name"] ?: "").trim()
            // A row with a missing or non-numeric stream_id leaves the callback early and is not
            // added.
            Movie(
                f["stream_id"]?.toIntOrNull() ?: return@objects,
                name, Vod.year(name), f["stream_icon"] ?: "",
                f["rating"]?.toFloatOrNull() ?: 0f, f["added"]?.toLongOrNull() ?: 0L,
                f["category_id"] ?: "", f["container_extension"] ?: "mp4",
            ).let(out::add)
        }
        out
    }

    suspend fun seriesList(): List<Series> = list("series", "&action=get_series") { r ->
        val out = ArrayList<Series>(2_000)
        objects(r) { f ->
            val name = (f["name"] ?: "").trim()
            // releaseDate is preferred over release_date when both exist.
            val date = f["releaseDate"] ?: f["release_date"] ?: ""
            // The year comes from the date first and falls back to the name when that gives 0 or
            // less.
            Series(
                f["series_id"]?.toIntOrNull() ?: return@objects, name,
                Vod.year(date).let { if (it > 0) it else Vod.year(name) },
                Vod.firstImage(f["cover"]), f["plot"] ?: "", f["cast"] ?: "", f["director"] ?: "",
                f["genre"] ?: "", f["rating"]?.toFloatOrNull() ?: 0f, f["category_id"] ?: "",
                f["last_modified"]?.toLongOrNull() ?: 0L,
                Vod.firstImage(f["backdrop_path"]), (f["youtube_trailer"] ?: "").trim(),
            ).let(out::add)
        }
        out
    }

    /** Returns null (not an exception) when the request or parsing fails. */
    suspend fun movieInfo(id: Int): MovieInfo? {
        // A failed request and a reply without an "info" object both return null.
        val info = try { JSONObject(get("&action=get_vod_info&vod_id=$id")).optJSONObject("info") }
        catch (e: Exception) { return null } ?: return null
        return MovieInfo(
            plot = info.optString("plot").ifBlank { info.optString("description") }.trim(),
            cast = info.optString("cast").ifBlank { info.optString("actors") }.trim(),
            director = info.optString("director").trim(),
            genre = info.optString("genre").trim(),
            duration = info.optString("duration").trim(),
            rating = info.optString("rating").toFloatOrNull() ?: 0f,
            backdrop = Vod.firstImage(info.opt("backdrop_path")?.toString()),
            poster = Vod.firstImage(info.optString("movie_image").ifBlank { info.optString("cover_big") }),
            released = info.optString("releasedate").trim(),
            trailer = info.optString("youtube_trailer").trim(),
        )
    }

    suspend fun seriesInfo(id: Int): SeriesInfo? {
        val root = try { JSONObject(get("&action=get_series_info&series_id=$id")) }
        catch (e: Exception) { return null }
        val episodes = mutableListOf<Episode>()
        // A reply without an "episodes" object gives an empty SeriesInfo, not null.
        val seasons = root.optJSONObject("episodes") ?: return SeriesInfo(emptyList())
        for (key in seasons.keys()) {                 // keys are season numbers
            val arr = seasons.optJSONArray(key) ?: continue
            for (i in 0 until arr.length()) {
                // Season entries that are not objects are skipped.
                val e = arr.optJSONObject(i) ?: continue
                val info = e.optJSONObject("info")
                // An episode without a numeric id is skipped by the `continue`. Its season comes
                // from the episode itself, then from the season key, then 0.
                episodes += Episode(
                    id = e.optString("id").toIntOrNull() ?: continue,
                    season = e.optString("season").toIntOrNull() ?: key.toIntOrNull() ?: 0,
                    num = e.optString("episode_num").toIntOrNull() ?: 0,
                    title = e.optString("title").trim(),
                    ext = e.optString("container_extension"),
                    plot = info?.optString("plot")?.trim() ?: "",
                    durationSecs = info?.optString("duration_secs")?.toIntOrNull() ?: 0,
                    image = info?.optString("movie_image") ?: "",
                )
            }
        }
        // JSONObject key order is not fixed, so episodes are sorted here by season and then by
        // episode number.
        return SeriesInfo(episodes.sortedWith(compareBy({ it.season }, { it.num })))
    }

    // EPG titles and descriptions arrive Base64-encoded; the raw text is kept if decoding fails.
    private fun decodeBase64(s: String): String = try {
        // Text that is not valid Base64 makes decode throw, and the catch returns it unchanged.
        String(android.util.Base64.decode(s, android.util.Base64.DEFAULT), Charsets.UTF_8)
    } catch (e: Exception) { s }

    private fun arr(txt: String): List<JSONObject> {
        // A body that is not an array gives an empty list. Elements that are not objects are
        // dropped by mapNotNull.
        val a = try { JSONArray(txt) } catch (e: Exception) { return emptyList() }
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
    }
}
