/*
 * Recordings from their entry points: the alarm's REC_START reaches RecReceiver, RecService
 * records the live stream and the list plays the file (a title with '#' and '%') and deletes it;
 * a waiting one is cancelled from the list; BOOT_COMPLETED re-arms the alarms.
 */
package com.garsadex.tv.rec

import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garsadex.tv.MainActivity
import com.garsadex.tv.Panel
import com.garsadex.tv.PlayerActivity
import com.garsadex.tv.data.Recording
import com.garsadex.tv.data.Recordings
import java.io.File
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class RecordingsTest {
    @get:Rule val ui = createEmptyComposeRule(Dispatchers.Main)
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each use reads the shadow of the current AlarmManager.
     */
    private val alarms get() = shadowOf(ctx.getSystemService(AlarmManager::class.java))
    /**
     * Epoch seconds, the unit of a recording's start and end.
     */
    private val now = System.currentTimeMillis() / 1000

    private var app: ActivityScenario<MainActivity>? = null

    @Before fun setUp() = Offline.fresh(ctx)
    @After fun tearDown() { app?.close() }

    private fun openList() {
        app = ActivityScenario.launch(MainActivity::class.java)
        ui.onNodeWithText("Downloads").performClick()
        // Recordings are a sub-view reached from the Downloads tab.
        ui.onNodeWithText("● Recordings").performClick()
    }

    @Test fun recordedThenPlayedAndDeleted() {
        // Started a minute ago; the padded end is 12 s away, long enough for four live fetches.
        val r = Recording(101, "Garsa News #1", "", "100% Live", "", now - 60, now - Rec.POST + 12)
        Recordings.add(r)
        // Sends the broadcast an alarm would deliver, carrying the recording's key; idling the
        // main looper lets RecReceiver handle it.
        ctx.sendBroadcast(Intent(ctx, RecReceiver::class.java).setAction(RecReceiver.ACTION).putExtra("key", r.key))
        Panel.idleFor(10)
        // Robolectric only records the service start, so the test builds and starts RecService
        // from that same intent.
        val start = shadowOf(ctx).nextStartedService
        assertEquals(RecService::class.java.name, start.component!!.className)
        Robolectric.buildService(RecService::class.java, start).create().startCommand(0, 1)
        // Waits for any final state, so a failed recording shows up in the next assertion rather
        // than as a timeout.
        Offline.until { Recordings.get(r.key)!!.state != "wait" && Recordings.get(r.key)!!.state != "rec" }
        val path = Recordings.get(r.key)!!.path
        assertEquals("done", Recordings.get(r.key)!!.state)
        openList()
        // The row is labelled by the programme title, not the channel name.
        ui.onNodeWithText("100% Live").performClick()
        val i = shadowOf(ctx).nextStartedActivity
        // Comparing the decoded path with the stored one checks that a '#' or '%' in the path
        // survives the URI round trip instead of being read as a fragment or an escape.
        assertEquals(path, Uri.parse(PlayerActivity.queue[i.getIntExtra("index", -1)].url).path)
        ui.onNodeWithText("\uD83D\uDDD1").performClick()
        ui.onNodeWithText("Delete").performClick()
        // Deleting after confirmation removes both the row and the file.
        assertNull(Recordings.get(r.key)); assertFalse(File(path).exists())
    }

    /**
     * A show an hour ahead stays waiting, so it can be cancelled from the list.
     */
    @Test fun cancelWaiting() {
        val r = Recording(102, "World Report 24", "", "Evening Brief", "", now + 3600, now + 5400)
        // A null answer means the recording was saved and its alarm set.
        assertNull(Rec.schedule(ctx, r))
        openList()
        ui.onNodeWithText("✕").performClick()
        ui.onNodeWithText("Cancelled: Evening Brief").assertExists()
        // Cancelling a waiting recording also withdraws its alarm, so none is left scheduled.
        assertNull(Recordings.get(r.key)); assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test fun bootRearms() {
        val r = Recording(103, "Sport One", "", "Match", "", now + 3600, now + 5400)
        Recordings.add(r)                                        // saved, its alarm lost with the reboot
        // Idling lets the boot broadcast reach its receiver.
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Panel.idleFor(10)
        val a = alarms.peekNextScheduledAlarm()!!
        // The re-armed alarm's PendingIntent carries the same key the receiver reads.
        assertEquals(r.key, shadowOf(a.operation).savedIntent.getStringExtra("key"))
    }
}
