/*
 * The VOD lists' disk cache: what one account wrote is read back whole, and switching account
 * never shows the previous account's lists.
 */
package com.garsadex.tv.data

import androidx.test.core.app.ApplicationProvider
import com.garsadex.tv.BuildConfig
import com.garsadex.tv.Panel
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VodCacheTest {
    @Test fun diskRoundTripAndAccountSwitch() = runBlocking {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        Panel.stub
        VodCache.init(ctx)
        VodCache.ensureMovies(Xtream(BuildConfig.DEFAULT_SERVER, Panel.USER, Panel.PASS))
        val movies = VodCache.movies!!
        val cats = VodCache.movieCats!!
        val dir = File(ctx.filesDir, "vodcache")
        val written = dir.listFiles()!!.single { it.name.startsWith("movies-") }

        // Another account starts empty, then holds its own lists.
        val other = Xtream(BuildConfig.DEFAULT_SERVER, "old", "old")
        VodCache.ensureSeries(other)
        assertNull(VodCache.movies)

        // An unreachable server can't refresh: the lists come from the file alone. The file of
        // that account is the one written above, under the name that account's key gives.
        val offline = Xtream("http://127.0.0.1:1", Panel.USER, Panel.PASS)
        val key = Integer.toHexString((offline.base + "|" + offline.username).hashCode())
        written.copyTo(File(dir, "movies-$key.bin"))
        runCatching { VodCache.ensureMovies(offline) }
        assertEquals(movies, VodCache.movies)
        assertEquals(cats, VodCache.movieCats)

        // A slow server: the previous account's fetch is still under way when the user switches.
        val asked = CountDownLatch(1); val hold = CountDownLatch(1)
        val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> asked.countDown(); hold.await()
                ex.sendResponseHeaders(200, 2); ex.responseBody.use { it.write("[]".toByteArray()) } }
            start()
        }
        val fetch = async(Dispatchers.IO) { VodCache.ensureMovies(Xtream("http://127.0.0.1:${slow.address.port}", "old", "old")) }
        asked.await()
        val mine = Xtream(BuildConfig.DEFAULT_SERVER, Panel.USER, Panel.PASS)
        VodCache.ensureSeries(mine)
        hold.countDown(); fetch.await(); slow.stop(0)
        // The old account's empty lists are neither shown nor kept as the new account's.
        VodCache.ensureMovies(mine)
        assertEquals(movies, VodCache.movies)

        VodCache.clear()
        assertTrue(dir.listFiles()!!.isEmpty())
    }
}
