/*
 * The panel client against the stand-in: sign-in answers, listings, the Base64 guide, VOD details
 * and the catch-up URL's rounding and time zone.
 */
package com.garsadex.tv.data

import com.garsadex.tv.BuildConfig
import com.garsadex.tv.Panel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XtreamTest {
    /**
     * Builds a client, by default for the account that signs in; Panel.stub is evaluated and
     * dropped first, so its setup runs before the client exists.
     */
    private fun x(user: String = Panel.USER, pass: String = Panel.PASS, server: String = BuildConfig.DEFAULT_SERVER) =
        Panel.stub.let { Xtream(server, user, pass) }

    /**
     * Returns what login throws. fail returns Unit to Kotlin, so the extra throw types the try
     * branch as Nothing; an AssertionError is not an Exception, so a passing login fails the test
     * instead of being caught.
     */
    private fun loginError(x: Xtream): Exception =
        try { runBlocking { x.login() }; fail("login passed"); throw AssertionError() } catch (e: Exception) { e }

    @Test fun login() = runBlocking {
        val api = x()
        val a = api.login()
        assertEquals(2, a.maxConnections)
        assertTrue(a.expires!! > System.currentTimeMillis() / 1000)
        // Signing in also stores the server's time zone on the client.
        assertEquals("Europe/London", api.serverTz)
        // The space and the plus of the password travel encoded.
        assertTrue(Panel.stub.requests().any { "password=demo%20pass%2B1" in it })

        assertEquals("Wrong username or password.", loginError(x(pass = "nope")).message)
        assertEquals("This account is Expired.", loginError(x("old", "old")).message)
        assertTrue(loginError(x("banned", "banned")) is LoginRefused)
        // The server given here has no scheme and port 1, and still yields the connection message.
        assertEquals("Cannot reach the server. Check the address and your internet.",
            loginError(x(server = "127.0.0.1:1")).message)
    }

    @Test fun liveListingsAndGuide() = runBlocking {
        val api = x()
        val all = api.allLive()
        assertTrue(all.any { it.radio } && all.any { !it.radio })
        // Channel 101 offers seven days of catch-up, while 104 offers none.
        assertEquals(7, all.first { it.id == 101 }.archiveDays)
        assertEquals(0, all.first { it.id == 104 }.archiveDays)
        assertTrue(api.liveStreams("2").all { it.categoryId == "2" })

        val now = System.currentTimeMillis() / 1000
        // Asking for three entries gives exactly three, and none of them has already ended.
        val short = api.shortEpg(107, 3)
        assertEquals(3, short.size)
        assertTrue(short.all { it.end > now })
        // Titles and descriptions arrive Base64-encoded UTF-8.
        assertTrue(short.any { it.title.isNotBlank() && !it.title.endsWith("=") })
        val table = api.archiveEpg(101)
        // Only programmes that have ended are marked as archived; a future one is listed but not
        // archived.
        assertTrue(table.filter { it.archive }.all { it.end <= now })
        assertTrue(table.any { it.start > now && !it.archive })
    }

    @Test fun vodListingsAndDetails() = runBlocking {
        val api = x()
        val movies = api.movies()   // cvvod.php answers 404: the player_api listing serves
        assertEquals("mkv", movies.first { it.id == 1002 }.ext)
        val info = api.movieInfo(1001)!!
        assertTrue(info.plot.isNotBlank() && info.released.isNotBlank())
        val eps = api.seriesInfo(2001)!!.episodes
        assertEquals(listOf(1, 1, 1, 2, 2, 2), eps.map { it.season })
        assertTrue(eps.first().durationSecs > 0)
        assertTrue(api.cast("movie", 1001).isNotEmpty())
        assertEquals(null, api.person(9999))
    }

    @Test fun catchupUrlRoundsToMinutesInTheServerZone() {
        // 2024-01-15 12:00:00 UTC is 12:00 in London and 07:00 in New York.
        val start = 1705320000L
        val c = Catchup("http://h/timeshift/u/p", 7, start, start + 3600, "Europe/London")
        // Worked: start + 59 s floors to 12:00 and leaves 60 of the hour's minutes; start + 61 s
        // floors to 12:01 and leaves 59, so both the start and the length are in whole minutes.
        assertEquals("http://h/timeshift/u/p/60/2024-01-15:12-00/7.ts", c.url(start + 59))
        assertEquals("http://h/timeshift/u/p/59/2024-01-15:12-01/7.ts", c.url(start + 61))
        // Same instant, other zone: only the clock time in the URL changes.
        assertEquals("http://h/timeshift/u/p/60/2024-01-15:07-00/7.ts", c.copy(tz = "America/New_York").url(start))
        assertEquals(3_600_000L, c.lengthMs)
    }
}
