/*
 * Live TV, radio, parental PIN, TV guide, catch-up and Multi-View, driven from MainActivity against
 * the panel stand-in on a TV-sized screen (wide: the first OK previews, the second opens full screen).
 */
package com.garsadex.tv

import android.content.Intent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import com.garsadex.tv.data.Library
import com.garsadex.tv.data.Parental
import com.garsadex.tv.data.Recordings
import com.garsadex.tv.rec.Rec
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.robolectric.Robolectric
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import androidx.compose.ui.unit.sp

/**
 * 960×900 dp by default. Tests marked w960dp-h540dp-xhdpi run at density 2, which is 1920×1080 px,
 * a TV's screen.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h900dp")
class LiveTest {
    /**
     * Unlike AccountTest, this uses the rule's default dispatcher.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Read once at construction, so stop restores whatever Panel.stub had before this test.
     */
    private val updateCode = Panel.stub.updateCode

    /**
     * The request log is cleared after sign-in, so the waits on Panel.stub.requests() see only
     * what this launch asked for.
     */
    private fun start() {
        Panel.signIn(ApplicationProvider.getApplicationContext())
        Panel.stub.clearRequests()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** The data singletons outlive a test's app: let MainActivity bind them to this test's. */
    @Before fun fresh() {
        // Nulls each singleton's private prefs field so the new MainActivity binds it to this
        // test's preferences. Otherwise the first test's values would carry over.
        listOf(Library, Parental, Recordings).forEach { o ->
            o.javaClass.getDeclaredField("prefs").run { isAccessible = true; set(o, null) }
        }
        // Every test starts with the adult categories locked.
        Parental.lock()
        Panel.stub.updateCode = BuildConfig.VERSION_CODE   // no update prompt over the screens
    }

    /**
     * Stops the live preview, closes the activity and restores the update code changed in fresh.
     */
    @After fun stop() { LivePlayer.stop(); scenario.close(); Panel.stub.updateCode = updateCode }

    /** The (clickable) node showing [text], once it is there. */
    private fun node(text: String, substring: Boolean = false, clickable: Boolean = true,
                     within: SemanticsMatcher? = null): SemanticsNodeInteraction {
        // Exact text by default. within accepts a node under the matcher or beside it, such as the
        // star in a channel's row. It waits up to 10 s and takes the first of several matches.
        var m = hasText(text, substring)
        if (clickable) m = m and hasClickAction()
        if (within != null) m = m and (hasAnyAncestor(within) or hasAnySibling(within))
        rule.waitUntil(10_000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodes(m).onFirst()
    }

    /**
     * The next activity the app started, as Robolectric recorded it; !! fails the test if none was
     * started.
     */
    private fun started(): Intent {
        var i: Intent? = null
        scenario.onActivity { i = shadowOf(it).nextStartedActivity }
        return i!!
    }

    /** Remote keys to what holds the focus on the screen (not in a dialog, unless [on] says so). */
    private fun keys(vararg k: Key.Companion.() -> Key, on: SemanticsMatcher = !hasAnyAncestor(isDialog())) {
        // The focused node, outside any dialog by default. Waiting first keeps keys from being
        // sent before focus lands.
        val m = isFocused() and on
        rule.waitUntil(10_000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        // The focused node is looked up again for each key, since a press may move the focus.
        k.forEach { key -> rule.onNode(m).performKeyInput { pressKey(Key.key()) } }
    }

    /**
     * A clickable text inside or beside the open dialog, so a digit on the screen behind never
     * matches.
     */
    private fun pinKey(d: String) = node(d, within = isDialog())

    /** What the stand-in answers for [url]. */
    private fun status(url: String) = (URL(url).openConnection() as HttpURLConnection).run {
        // A real request to Panel.stub, returning its status code. disconnect runs even when
        // reading the code throws.
        try { responseCode } finally { disconnect() }
    }

    /** The catch-up entry the player was started with, checked against the stand-in's archive. */
    private fun assertCatchup(streamId: Int) {
        // The player must be started with a one-item queue whose override is the channel's archive
        // entry. The show must have ended by now, and its URL at the start time must answer 200.
        val i = started()
        assertEquals(PlayerActivity::class.java.name, i.component!!.className)
        val c = PlayerActivity.queue.single().overrideUrl!!
        assertEquals(streamId, c.streamId)
        assertTrue(c.end <= System.currentTimeMillis() / 1000)
        assertEquals(200, status(c.url(c.start)))
    }

    @Test @Config(qualifiers = "w960dp-h540dp-xhdpi") fun liveCategoryPreviewThenFullScreen() {
        start()
        node("Sports").performClick()
        node("Sport One").performClick()
        // The first click only previews, which shows as a request for stream 103.
        rule.waitUntil(10_000) { Panel.stub.requests().any { it.endsWith("/103.ts") } }
        // Beside the preview, under Home's header, the NOW title shows whole on the TV's screen.
        node("Happy holidays", clickable = false)
        // The title is the node right after the NOW label among its parent's children. At density
        // 2, 16 sp is 32 px, so a shorter height means the title is clipped.
        val now = node("NOW  ", substring = true, clickable = false).fetchSemanticsNode()
        val title = now.parent!!.children.let { it[it.indexOfFirst { n -> n.id == now.id } + 1] }
        assertTrue(title.size.height >= with(rule.density) { 16.sp.toPx() })
        // A second click on the previewed channel opens the player. The queue is the category's
        // channels in order, and the index extra points at Sport One.
        node("Sport One").performClick()
        val i = started()
        assertEquals(PlayerActivity::class.java.name, i.component!!.className)
        val q = PlayerActivity.queue
        assertEquals(listOf("Sport One", "Sport Two"), q.map { it.title })
        assertTrue(q[i.getIntExtra("index", -1)].url.endsWith("/103.ts"))
    }

    @Test fun searchByFoldedNameAndByNumber() {
        start()
        node("Garsa News")
        // Upper case without accents must find "Nature & Découverte", so matching folds both case
        // and accents.
        rule.onNode(hasSetTextAction()).performTextInput("DECOUVERTE")
        node("1 found in all channels", clickable = false)
        node("Nature & Découverte")
        rule.onNode(hasSetTextAction()).performTextClearance()
        // "10" searches by number. Exactly one clickable Prime Drama must show, and Garsa News
        // must be gone.
        rule.onNode(hasSetTextAction()).performTextInput("10")
        node("Prime Drama")
        assertEquals(1, rule.onAllNodes(hasText("Prime Drama") and hasClickAction()).fetchSemanticsNodes().size)
        rule.onNodeWithText("Garsa News").assertDoesNotExist()
    }

    @Test fun starredChannelShowsUnderFavorites() {
        start()
        node("Entertainment").performClick()
        // The star inside Café Comedy's row marks it, stored as live favourite 109. The Favorites
        // list must then hold it and not Prime Drama.
        node("☆", within = hasText("Café Comedy")).performClick()
        assertTrue(Library.isFavorite("live", 109))
        node("★ Favorites").performClick()
        node("Café Comedy")
        rule.onNodeWithText("Prime Drama").assertDoesNotExist()
    }

    @Test fun radioStationPlays() {
        start()
        node("Radio").performClick()
        node("Jazz Café Radio").performClick()
        // As with TV, the first click previews stream 112 and the second opens the player. Every
        // queued item must be radio.
        rule.waitUntil(10_000) { Panel.stub.requests().any { it.endsWith("/112.ts") } }
        node("Jazz Café Radio").performClick()
        val item = PlayerActivity.queue[started().getIntExtra("index", -1)]
        assertTrue(item.isRadio && item.url.endsWith("/112.ts"))
        assertTrue(PlayerActivity.queue.all { it.isRadio })
    }

    @Test @Config(qualifiers = "w960dp-h540dp-xhdpi") fun adultCategoryUnlocksWithPinAndPasswordReset() {
        start()
        node("All channels")
        // Set after the list loads. 1111 is then wrong, and the reset must bring the PIN back to
        // 0000.
        Parental.pin = "4321"
        node("Adults").performClick()
        repeat(4) { pinKey("1").performClick() }
        node("Wrong PIN. Try again.", clickable = false)
        pinKey("Forgot PIN?").performClick()
        // The password field inside the dialog. A wrong password must be refused before Panel.PASS
        // resets the PIN.
        val password = rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        password.performTextInput("not it")
        pinKey("Reset PIN").performClick()
        node("That password isn't right.", clickable = false)
        password.performTextClearance()
        password.performTextInput(Panel.PASS)
        pinKey("Reset PIN").performClick()
        node("PIN reset to 0000.", clickable = false)
        // The zeros go to the focused node beside "Forgot PIN?", the PIN entry, since on limits
        // the match to it.
        keys({ Zero }, { Zero }, { Zero }, { Zero }, on = hasAnySibling(hasText("Forgot PIN?")))
        node("Late Night XXX")
        assertTrue(Parental.unlocked)
    }

    @Test fun guidePlaysPastShowAndRecordsFutureOne() {
        start()
        node("🗓  TV guide").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("NOW · ", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // From the current show, Left moves to the one before, and OK plays it from the archive of
        // channel 101.
        keys({ DirectionLeft }, { DirectionCenter })
        assertCatchup(101)
        // Two Rights pass the current show to a future one. Recording it must store exactly one
        // recording for 101 with a start in the future.
        keys({ DirectionRight }, { DirectionRight }, { DirectionCenter })
        node("●  Record").performClick()
        rule.waitUntil(10_000) { Recordings.all().isNotEmpty() }
        val r = Recordings.all().single()
        assertEquals(101, r.chId)
        assertTrue(r.start > System.currentTimeMillis() / 1000)
    }

    @Test fun catchupTabPlaysFinishedShow() {
        start()
        node("Catch-up").performClick()
        node("Garsa News").performClick()
        node("Yesterday").performClick()
        // The first programme line of yesterday's list, found by its " – " time range.
        node(" – ", substring = true).performClick()
        assertCatchup(101)
    }

    @Test fun multiViewPlaysBothChannels() {
        start()
        node("Multi-View").performClick()
        node("Garsa News").performClick()
        node("Sport One").performClick()
        node("▶  Start Multi-View").performClick()
        val i = started()
        assertEquals(MultiViewActivity::class.java.name, i.component!!.className)
        // Builds the activity from the intent the app started. Rec.watching must hold while it
        // runs, and both streams must be requested.
        val mv = Robolectric.buildActivity(MultiViewActivity::class.java, i).setup()
        assertTrue(Rec.watching)
        rule.waitUntil(10_000) { Panel.stub.requests().run { any { it.endsWith("/101.ts") } && any { it.endsWith("/103.ts") } } }
        // Pause and stop must clear Rec.watching before the activity is destroyed.
        mv.pause().stop()
        assertFalse(Rec.watching)
        mv.destroy()
    }

    // ---- faults in the rules the jobs rest on ----

    @Test fun zeroRecallsThePreviousChannel() {
        // Zero must switch the preview back from 102 to 101 in place, starting no activity.
        start()
        node("Garsa News").performClick()
        node("World Report 24").performClick()
        rule.waitUntil(10_000) { LivePlayer.url()?.endsWith("/102.ts") == true }
        keys({ Zero })
        rule.waitUntil(10_000) { LivePlayer.url()?.endsWith("/101.ts") == true }
        scenario.onActivity { assertNull(shadowOf(it).nextStartedActivity) }
    }

    @Test fun relockHidesAdultChannelsAgain() {
        start()
        node("All channels")
        // Unlocked from code, so the search finds the adult channel. The relock button must hide
        // it and lock category 7 again.
        Parental.unlock()
        rule.onNode(hasSetTextAction()).performTextInput("late night")
        node("Late Night XXX")
        node("🔒  Lock categories again").performClick()
        node("Nothing matches \"late night\"", clickable = false)
        assertTrue(Parental.lockedCat("7"))
    }

    @Test fun pinDialogWithoutAccountPassword() {
        start()
        node("All channels")
        // With no account password, the PIN dialog must show without "Forgot PIN?".
        Parental.accountPassword = { null }
        node("Adults").performClick()
        node("Enter PIN", clickable = false)
        rule.onNodeWithText("Forgot PIN?").assertDoesNotExist()
    }

    @Test fun leavingLiveTvStopsThePreview() {
        start()
        node("Garsa News").performClick()
        rule.waitUntil(10_000) { LivePlayer.url()?.endsWith("/101.ts") == true }
        // Moving to Catch-up must stop the preview, so LivePlayer has no URL.
        node("Catch-up").performClick()
        rule.waitForIdle()
        assertNull(LivePlayer.url())
    }
}
