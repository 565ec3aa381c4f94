/*
 * The Movies, Series and Vertical tabs from MainActivity against the panel stand-in: browsing,
 * details, play and resume, favourites, season downloads, the actor page, trailers and the feed.
 */
package com.garsadex.tv

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garsadex.tv.data.Downloads
import com.garsadex.tv.data.Resume
import com.garsadex.tv.data.Vertical
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The TV's own screen, 1920×1080, as StartApp shows it. */
private const val TV = "w960dp-h540dp-xhdpi"

@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalTestApi::class)
@Config(qualifiers = "w1280dp-h1000dp-land")
class VodTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var app: ActivityScenario<MainActivity>

    @After fun close() { if (::app.isInitialized) app.close() }

    /** Signs in, starts the app and opens a tab, waiting for [shown]. */
    private fun open(tab: String, shown: String) {
        Panel.signIn(ctx)
        // No dialog over the screens: no newer build, and the panel's popup (m1) seen before.
        Panel.stub.updateCode = BuildConfig.VERSION_CODE
        ctx.getSharedPreferences("messages", Context.MODE_PRIVATE).edit().putStringSet("seen", setOf("m1")).apply()
        app = ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText(tab).performClick()
        see(shown)
    }

    private fun see(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun gone(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    private fun click(text: String) { see(text); rule.onNodeWithText(text).performClick() }

    private fun started(): Intent {
        var i: Intent? = null
        app.onActivity { i = shadowOf(it).nextStartedActivity }
        return i!!
    }

    @Test fun browseMovies() {
        open("Movies", "Harbour Lights (2018)")
        click("Comedy")
        see("Laugh Track (2019)")
        assertTrue(gone("Iron Rain (2020)"))
        click("2010s")
        rule.waitUntil { gone("The Long Weekend (2022)") }
        see("Double Shift (2016)")
        click("All movies"); click("All years")
        rule.onNodeWithText("Search").performTextInput("boats")
        rule.waitUntil { gone("Harbour Lights (2018)") }
        see("Paper Boats (2023)")
    }

    @Test fun resumeMovie() {
        Resume(ctx).save("m1001", 300_000, 6_000_000)
        open("Movies", "Harbour Lights (2018)")
        click("Harbour Lights (2018)")
        click("▶  Resume 5:00")
        val i = started()
        assertEquals(PlayerActivity::class.java.name, i.component?.className)
        assertEquals(300_000L, i.getLongExtra("startMs", 0))
        assertEquals("m1001", PlayerActivity.queue[i.getIntExtra("index", -1)].key)
    }

    @Test fun favouriteMovie() {
        open("Movies", "Midnight Express Lane (2021)")
        click("Midnight Express Lane (2021)")
        click("☆  Favorite")
        see("★  Favorite")
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        click("★ Favorites")
        rule.waitUntil { gone("Iron Rain (2020)") }
        see("Midnight Express Lane (2021)")
    }

    @Test @Config(qualifiers = TV) fun playEpisode() {
        open("Series", "Harbour Police")
        click("Harbour Police")
        click("Season 2")
        // On the TV's screen the episodes follow the header and the cast further down the page.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToNode(hasText("Low Tide"))
        click("Low Tide")
        val i = started()
        // The queue holds every season, so the index counts the first season's three episodes.
        assertEquals(4, i.getIntExtra("index", -1))
        assertEquals("e30122", PlayerActivity.queue[4].key)
        assertTrue(PlayerActivity.queue[4].url.endsWith("/series/demo/demo%20pass%2B1/30122.mp4"))
        assertEquals(30122, Resume(ctx).lastEpisode(2001))
    }

    @Test fun downloadSeason() {
        open("Series", "Kitchen Wars")
        click("Kitchen Wars")
        click("⬇  Download season")
        see("Download 3 episodes?")
        // The choice acts once the sizes are in.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("About ", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        click("⬇  Download 3")
        rule.waitUntil(5_000) { Downloads.get("e30411") != null }
        assertEquals("Kitchen Wars · S01E01 Pilot", Downloads.get("e30411")!!.title)
        assertEquals(2004, Downloads.get("e30413")!!.seriesId)
    }

    @Test @Config(qualifiers = TV) fun actorPage() {
        open("Movies", "Iron Rain (2020)")
        click("Iron Rain (2020)")
        click("Marcus Reed")
        see("Movies (3)")
        click("Cold Summit (2015)")
        see("A rescue team races a storm to the top of the mountain.")
        // Opened from the actor page, the movie plays alone.
        click("▶  Play")
        started()
        assertEquals(listOf("m1007"), PlayerActivity.queue.map { it.key })
    }

    @Test fun trailer() {
        open("Movies", "Harbour Lights (2018)")
        click("Harbour Lights (2018)")
        click("Trailer")
        val i = started()
        assertEquals(TrailerActivity::class.java.name, i.component?.className)
        assertEquals("gdxM1001trl", i.getStringExtra("id"))
        // The trailer page loads in the activity's WebView (Robolectric's here).
        val page = Robolectric.buildActivity(TrailerActivity::class.java, i).setup()
        assertFalse(page.get().isFinishing)
        page.destroy()
    }

    @Test fun verticalFeedMovesOn() {
        // The app's test hook: category 10 (Action) counts as vertical.
        File(ctx.getExternalFilesDir(null), "verttest").writeText("10")
        open("Vertical", "Vertical")
        var i: Intent? = null
        rule.waitUntil(10_000) { app.onActivity { i = shadowOf(it).nextStartedActivity }; i != null }
        val feed = Robolectric.buildActivity(VerticalActivity::class.java, i).setup()
        // Newest first: 1002, 1003, 1007. The 20 s clip plays to its end and the next one starts.
        assertEquals(1002, Vertical.lastId(ctx))
        // The player runs on the looper's clock, Compose (the pager) on the rule's; the stand-in's
        // bytes arrive in real time, so the bound is wide. Frame by frame until the pager moves.
        val pager = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        fun moved() = pager.fetchSemanticsNode().config[SemanticsProperties.VerticalScrollAxisRange].value()
        rule.mainClock.autoAdvance = false
        repeat(3000) { if (moved() < 600f) { Panel.idleFor(50); rule.mainClock.advanceTimeByFrame() } }
        // Mid-way, a tap lands on the next clip's page while it isn't the current one yet; the
        // pager stops there and settles on that page.
        pager.performTouchInput { click() }
        rule.mainClock.autoAdvance = true
        repeat(300) { if (Vertical.lastId(ctx) == 1002) { Panel.idleFor(500); rule.mainClock.advanceTimeBy(500) } }
        assertEquals(1003, Vertical.lastId(ctx))
        // Once current, that page takes a tap as the current page: it pauses.
        rule.onNodeWithText("Midnight Express Lane (2021)").performClick()
        rule.mainClock.advanceTimeBy(500)
        assertFalse(feed.get().player.playWhenReady)
        feed.destroy()
    }

    @Test @Config(qualifiers = TV) fun verticalTabPlaysThePanelsClips() {
        // A TV: the feed's TV page, driven by the remote.
        shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        Panel.stub.clearRequests()
        open("Vertical", "Vertical")
        var i: Intent? = null
        rule.waitUntil(10_000) { app.onActivity { i = shadowOf(it).nextStartedActivity }; i != null }
        assertEquals(VerticalActivity::class.java.name, i!!.component?.className)
        // The stand-in's "Vertical" category, newest first.
        assertEquals(listOf(1011, 1012, 1013), VerticalActivity.items.map { it.id })
        val feed = Robolectric.buildActivity(VerticalActivity::class.java, i).setup()
        rule.waitUntil(10_000) { Panel.stub.requests().any { it.endsWith("/1011.mp4") } }
        // The clips play in turn and the feed stops on the last one; there the remote's Up
        // settles on the clip before it, which plays.
        // Bounded by real time: Robolectric's playback thread may sit still for many seconds.
        rule.waitUntil(60_000) { Panel.idleFor(500); rule.mainClock.advanceTimeBy(500); Vertical.lastId(ctx) == 1013 }
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .performKeyInput { pressKey(Key.DirectionUp) }
        rule.waitUntil(10_000) { Vertical.lastId(ctx) == 1012 }
        assertTrue(feed.get().player.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/1012.mp4"))
        feed.destroy()
    }
}
