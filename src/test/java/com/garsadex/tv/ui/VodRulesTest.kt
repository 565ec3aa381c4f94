/*
 * The rules the movie and series screens rest on, over the stand-in's catalog: special lists keep
 * their own order, the recent cap, series search by cast and genre chips, the year buckets, and
 * the array-blob images the panel sends.
 */
package com.garsadex.tv.ui

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.garsadex.tv.BuildConfig
import com.garsadex.tv.Panel
import com.garsadex.tv.data.Library
import com.garsadex.tv.data.Resume
import com.garsadex.tv.data.Xtream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VodRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val x = Panel.stub.let { Xtream(BuildConfig.DEFAULT_SERVER, Panel.USER, Panel.PASS) }

    @Test fun moviesShownKeepsSpecialOrdersAndCapsRecent() = runBlocking {
        val movies = x.movies()
        val r = Resume(ctx)
        Library.init(ctx)
        Library.favorites("movie").forEach { Library.toggleFavorite("movie", it) }
        Library.toggleFavorite("movie", 1001); Library.toggleFavorite("movie", 1005)
        // Favourites come newest first whatever the sort: A–Z would put 1001 first.
        assertEquals(listOf(1005, 1001), moviesShown(movies, r, "__favs", "", 0, 1).map { it.id })
        // Continue watching: more than a minute in, last watched first.
        r.save("m1002", 120_000, 6_000_000); Panel.idleFor(1000)
        r.save("m1007", 90_000, 6_000_000); r.save("m1004", 30_000, 6_000_000)
        assertEquals(listOf(1007, 1002), moviesShown(movies, r, "__continue", "", 0, 3).map { it.id })
        assertEquals(listOf(1008, 1003, 1001), moviesShown(movies, r, "", "", 0, 3).take(3).map { it.id })

        // Recently added is cut to 300 only while nothing narrows it.
        val many = (1..400).map { movies[0].copy(id = it, name = "Clip $it (2019)") }
        assertEquals(300, moviesShown(many, r, "__recent", "", 0, 0).size)
        assertEquals(400, moviesShown(many, r, "__recent", "clip", 0, 0).size)
    }

    @Test fun shownSeriesSearchesCastAndFiltersGenre() = runBlocking {
        val series = x.seriesList()
        val r = Resume(ctx)
        assertEquals(listOf(2002, 2004), shownSeries(r, series, "", "okafor", 0, "", 1).map { it.id }.sorted())
        // "Drama / Mystery | Thriller" splits into three chips.
        assertEquals(listOf(2003), shownSeries(r, series, "", "", 0, "Mystery", 0).map { it.id })
        assertEquals(listOf(2001, 2003, 2005), shownSeries(r, series, "", "", 0, "Drama", 0).map { it.id })
        r.touchSeries(2004, 30411); Panel.idleFor(1000); r.touchSeries(2001, 30111)
        assertEquals(listOf(2001, 2004), shownSeries(r, series, "__continue", "", 0, "", 1).map { it.id })
    }

    @Test fun yearChipsTakeEachKnownYearOnce() {
        for (y in 1900..2035) assertEquals("$y", 1, yearChips.drop(1).count { it.second(y) })
        assertEquals(0, yearChips.drop(1).count { it.second(0) })
        assertEquals("2010s", yearChips.single { it.first != "All years" && it.second(2019) }.first)
    }

    @Test fun arrayBlobImagesBecomeUrls() = runBlocking {
        // The stand-in sends backdrops as a JSON array (id % 3 == 0), as an array inside a
        // string (id % 3 == 1) or plain.
        val base = "http://iptv.example:25461/img/"
        assertEquals(base + "bd1002.png", x.movieInfo(1002)!!.backdrop)
        assertEquals(base + "bd1003.png", x.movieInfo(1003)!!.backdrop)
        val series = x.seriesList().associateBy { it.id }
        assertEquals(base + "bd2001.png", series[2001]!!.backdrop)
        assertEquals(base + "bd2002.png", series[2002]!!.backdrop)
    }
}
