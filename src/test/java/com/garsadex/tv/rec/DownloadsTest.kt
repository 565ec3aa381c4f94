/*
 * The Downloads tab from the app's own start: a movie downloaded by DlService plays offline
 * through enc:// at its resume position and can be deleted; a queued one pauses, is skipped by
 * the worker and resumes; one in progress can be cancelled.
 */
package com.garsadex.tv.rec

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garsadex.tv.MainActivity
import com.garsadex.tv.Panel
import com.garsadex.tv.PlayerActivity
import com.garsadex.tv.data.Download
import com.garsadex.tv.data.Downloads
import com.garsadex.tv.data.Resume
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    /**
     * An empty rule: each test seeds its data first and then launches MainActivity itself through
     * openTab.
     */
    @get:Rule val ui = createEmptyComposeRule(Dispatchers.Main)
    private val ctx = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Set only once openTab runs, so tearDown closes the activity only in tests that opened it.
     */
    private var app: ActivityScenario<MainActivity>? = null

    /**
     * Each test starts with no downloads, no recordings and an empty request log.
     */
    @Before fun setUp() = Offline.fresh(ctx)
    @After fun tearDown() { app?.close() }

    private fun openTab() {
        app = ActivityScenario.launch(MainActivity::class.java)
        ui.onNodeWithText("Downloads").performClick()
    }

    @Test fun downloadPlaysOfflineAndDeletes() {
        val d = Download("m1001", "Harbour Lights", "", "mp4")
        // A null answer from start means the list was accepted.
        assertNull(DlService.start(ctx, listOf(d)))
        Offline.runDl(ctx)
        val f = File(Downloads.get("m1001")!!.path)
        // The plain bytes are fetched again from the URL the service downloads from, to compare
        // sizes and contents.
        val plain = URL(DlService.url(ctx, d)).readBytes()
        assertEquals(plain.size.toLong(), f.length())
        assertFalse(plain.contentEquals(f.readBytes()))          // stored encrypted
        // Saves a position of 7 s into a 20 s title; tapping the row must hand that position to
        // the player as startMs.
        Resume(ctx).save("m1001", 7_000, 20_000)
        openTab()
        ui.onNodeWithText("Harbour Lights").performClick()
        val i = shadowOf(ctx).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, i.component!!.className)
        assertEquals(7_000L, i.getLongExtra("startMs", -1))
        assertEquals("enc://m1001", PlayerActivity.queue[i.getIntExtra("index", -1)].url)
        ui.onNodeWithText("🗑").performClick()
        ui.onNodeWithText("Delete").performClick()
        ui.onNodeWithText("Deleted").assertExists()
        // Deleting removes the row and its encrypted file together.
        assertNull(Downloads.get("m1001")); assertFalse(f.exists())
    }

    @Test fun pauseAndResume() {
        DlService.start(ctx, listOf(Download("m1002", "Iron Rain", "", "mkv")))
        openTab()
        ui.onNodeWithText("◷  Waiting").assertExists()
        ui.onNodeWithText("Iron Rain").performClick()
        // Tapping a waiting row pauses it; the label shows no progress yet.
        ui.onNodeWithText("⏸  0%").assertExists()
        Offline.runDl(ctx)                                       // the worker leaves the paused row
        assertTrue(Panel.stub.requests().none { "/movie/" in it })
        // Clearing the log makes nextStartedService the one started by the second tap.
        shadowOf(ctx).clearStartedServices()
        ui.onNodeWithText("Iron Rain").performClick()
        // Tapping a paused row starts DlService again.
        assertEquals(DlService::class.java.name, shadowOf(ctx).nextStartedService.component!!.className)
        Offline.runDl(ctx)
        // Once the worker has run, the row offers playback.
        ui.onNodeWithText("▶ Watch now", substring = true).assertExists()
    }

    @Test fun cancelOne() {
        DlService.start(ctx, listOf(Download("m1005", "Laugh Track", "", "mp4")))
        openTab()
        ui.onNodeWithText("✕").performClick()
        // Cancelling goes through a confirmation, and the row is removed before any worker has
        // run.
        ui.onNodeWithText("✕  Cancel download").performClick()
        ui.onNodeWithText("Download cancelled").assertExists()
        assertNull(Downloads.get("m1005"))
    }
}
