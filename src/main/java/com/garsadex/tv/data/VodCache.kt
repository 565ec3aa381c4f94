/*
 * Keeps the movie and series catalogs for the current Xtream account, both as Compose state the UI
 * observes and as versioned binary files in internal storage. ensureMovies and ensureSeries first
 * call account() to drop lists that belong to a different account. They then fill empty lists from
 * disk under a per-kind mutex and fetch from the provider at most once per process before
 * rewriting the file. init must run first: until then file() returns null, so reads find nothing
 * and writes are skipped. reloadMovies, reloadSeries, staleAll and clear reset the fresh flags so
 * the next ensure call fetches again.
 */
package com.garsadex.tv.data

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Movies + Series. Persists the provider lists (name / cover url / rating / category)
 * to internal storage so the VOD tabs open from disk and survive a process restart.
 *
 *  1. renderable now  -> from memory, or the disk file read back
 *  2. fresh           -> only the first time this process needs them, hit the provider, rewrite the file
 * The file is replaced only when tier 2 fetches.
 */
object VodCache {

    /**
     * Null means nothing is loaded yet for the current account, and that is what the ensure
     * methods test before reading from disk.
     */
    var movieCats: List<Category>? by mutableStateOf(null); var movies: List<Movie>? by mutableStateOf(null)
    var seriesCats: List<Category>? by mutableStateOf(null); var series: List<Series>? by mutableStateOf(null)
    /** Live TV lists, held in memory only. */
    var liveCats: List<Category>? = null
    /**
     * These lists are never filled here; clear and staleAll only drop them.
     */
    var live: List<Channel>? = null
    /** Bumped whenever the lists are marked to reload, so observers can re-key on it. */
    var refreshTick by mutableStateOf(0)

    /** Marks the movie lists stale and bumps the tick so they are fetched again. */
    fun reloadMovies() { mFresh = false; refreshTick++ }

    /**
     * The series lists stay on screen until the next ensureSeries fetch replaces them.
     */
    fun reloadSeries() { sFresh = false; refreshTick++ }

    /**
     * Coming back after a long absence: the fresh flags are flipped and the live lists dropped,
     * and the tick is bumped so every tab loads its lists again.
     */
    fun staleAll() {
        Log.i("CVRefresh", "back after a long time: lists will reload")
        mFresh = false; sFresh = false
        live = null; liveCats = null
        refreshTick++
    }

    private var dir: File? = null
    /**
     * Holds the hex account key, which is empty until the first account() call; file() puts it in
     * each file name, so every account gets its own pair of files.
     */
    private var acct = ""
    /**
     * The fresh flags are never persisted, so lists loaded from disk are always refetched once in
     * each new process.
     */
    private var mFresh = false
    private var sFresh = false
    private val mLock = Mutex(); private val sLock = Mutex()
    /**
     * Written as the first int of every file; read() rejects any other value, so a layout change
     * needs a new number.
     */
    private const val VER = 1

    /** Creates the cache directory. */
    fun init(ctx: Context) { dir = File(ctx.filesDir, "vodcache").apply { mkdirs() } }

    /** Drops the in-memory lists and deletes the cache files. */
    fun clear() {
        movieCats = null; movies = null; seriesCats = null; series = null
        live = null; liveCats = null
        mFresh = false; sFresh = false
        // Deletes every file in the directory, including other accounts' files and any leftover
        // .tmp.
        dir?.listFiles()?.forEach { it.delete() }
    }

    /** Switched account/server : the in-memory lists belong to the old one. */
    private fun account(x: Xtream) {
        // The key changes when either the base or the username changes; the lists are then nulled
        // so the next ensure call reads that account's own file.
        val key = Integer.toHexString((x.base + "|" + x.username).hashCode())
        if (key != acct) { acct = key
            movieCats = null; movies = null; seriesCats = null; series = null
            mFresh = false; sFresh = false }
    }

    /**
     * For example, kind "movies" with acct "1a2b" gives movies-1a2b.bin.
     */
    private fun file(kind: String): File? = dir?.let { File(it, "$kind-$acct.bin") }

    suspend fun ensureMovies(x: Xtream) {
        account(x); val key = acct
        // The first check skips the lock in the common case; the second one inside the lock stops
        // a coroutine that waited from reading the file again after another coroutine already
        // loaded it.
        if (movies == null) {
            mLock.withLock {
                if (movies == null) readMovies()?.let { (c, m) -> movieCats = c; movies = m }
            }
        }
        // If the fetch below throws, mFresh stays false, the exception reaches the caller and any
        // lists read from disk remain.
        if (mFresh) return
        mLock.withLock { if (mFresh) return@withLock
            val c = x.vodCategories(); val m = x.movies()
            // Another account was chosen during the fetch: these lists are not its own.
            if (key != acct) return@withLock
            movieCats = c; movies = m; mFresh = true
            // A failed write is swallowed by runCatching, so memory counts as fresh while the file
            // keeps its older contents.
            withContext(Dispatchers.IO) { runCatching { writeMovies(c, m) } }
        }
    }

    suspend fun ensureSeries(x: Xtream) {
        account(x); val key = acct
        if (series == null) {
            sLock.withLock {
                if (series == null) readSeries()?.let { (c, s) -> seriesCats = c; series = s }
            }
        }
        if (sFresh) return
        sLock.withLock { if (sFresh) return@withLock
            val c = x.seriesCategories(); val s = x.seriesList()
            // Another account was chosen during the fetch: these lists are not its own.
            if (key != acct) return@withLock
            seriesCats = c; series = s; sFresh = true
            withContext(Dispatchers.IO) { runCatching { writeSeries(c, s) } }
        }
    }

    // ---- serialization ---------------------------------------------------------------------

    private fun DataOutputStream.str(v: String) { val b = v.toByteArray(Charsets.UTF_8); writeInt(b.size); write(b) }
    /**
     * Strings are stored as a length followed by UTF-8 bytes; a damaged length makes the read
     * throw, and read() then deletes the file.
     */
    private fun DataInputStream.str(): String { val n = readInt(); val b = ByteArray(n); readFully(b); return String(b, Charsets.UTF_8) }
    private fun DataOutputStream.cats(c: List<Category>) { writeInt(c.size); c.forEach { str(it.id); str(it.name) } }
    /**
     * Arguments are evaluated left to right, so id is read before name, matching the order cats()
     * writes them.
     */
    private fun DataInputStream.cats(): List<Category> = List(readInt()) { Category(str(), str()) }

    /** Write to a .tmp and rename, so a kill mid-write can never leave a half file the next start trusts. */
    private fun write(kind: String, body: DataOutputStream.() -> Unit) {
        val f = file(kind) ?: return
        val tmp = File(f.path + ".tmp")
        // Each file holds the VER int followed by the body.
        DataOutputStream(BufferedOutputStream(FileOutputStream(tmp), 64 * 1024)).use { o -> o.writeInt(VER); o.body() }
        // If the rename fails, the temp file is removed and the previous file is kept.
        if (!tmp.renameTo(f)) tmp.delete()
    }

    private suspend fun <T : Any> read(kind: String, body: DataInputStream.() -> T?): T? = withContext(Dispatchers.IO) {
        val f = file(kind) ?: return@withContext null
        if (!f.exists()) return@withContext null
        try {
            DataInputStream(BufferedInputStream(FileInputStream(f), 64 * 1024)).use { i ->
                if (i.readInt() != VER) return@withContext null
                i.body()
            }
        } catch (e: Exception) { f.delete(); null }   // unreadable -> delete the file
    }

    private fun writeMovies(c: List<Category>, m: List<Movie>) = write("movies") {
        cats(c); writeInt(m.size)
        // Fields must be written in exactly the positional order of the Movie constructor call in
        // readMovies.
        m.forEach { v -> writeInt(v.id); str(v.name); writeInt(v.year); str(v.icon); writeFloat(v.rating); writeLong(v.added); str(v.categoryId); str(v.ext) }
    }

    private suspend fun readMovies(): Pair<List<Category>, List<Movie>>? = read("movies") {
        // The constructor arguments are read in the same order writeMovies wrote them, so changing
        // either side alone corrupts every later field.
        cats() to List(readInt()) { Movie(readInt(), str(), readInt(), str(), readFloat(), readLong(), str(), str()) }
    }

    private fun writeSeries(c: List<Category>, s: List<Series>) = write("series") {
        cats(c); writeInt(s.size)
        // Fields must be written in the positional order of the Series constructor call in
        // readSeries.
        s.forEach { v -> writeInt(v.id); str(v.name); writeInt(v.year); str(v.cover); str(v.plot); str(v.cast); str(v.director); str(v.genre); writeFloat(v.rating); str(v.categoryId); writeLong(v.updated); str(v.backdrop); str(v.trailer) }
    }

    private suspend fun readSeries(): Pair<List<Category>, List<Series>>? = read("series") {
        // A mismatch in the number of fields usually ends in an exception, and read() then deletes
        // the file.
        cats() to List(readInt()) { Series(readInt(), str(), readInt(), str(), str(), str(), str(), str(), readFloat(), str(), readLong(), str(), str()) }
    }
}
