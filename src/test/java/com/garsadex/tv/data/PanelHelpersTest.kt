/*
 * The panel's helper endpoints: messages with the seasonal theme, and the device MAC's answers.
 */
package com.garsadex.tv.data

import android.content.Context
import androidx.compose.runtime.snapshots.Snapshot
import androidx.test.core.app.ApplicationProvider
import com.garsadex.tv.BuildConfig
import com.garsadex.tv.Panel
import com.garsadex.tv.ui.CV
import com.garsadex.tv.ui.Season
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PanelHelpersTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test fun messagesAndSeason() = runBlocking {
        Panel.stub
        Messages.init(ctx); Season.init(ctx)
        val plain = CV.yellow
        Messages.refresh(Xtream(BuildConfig.DEFAULT_SERVER, Panel.USER, Panel.PASS))
        assertTrue(Messages.history.isNotEmpty())
        assertTrue(Messages.bannerText().isNotBlank())
        val popup = Messages.nextPopup()!!
        Messages.markSeen(popup)
        assertNull(Messages.nextPopup())
        // The panel's theme is applied: the season's accent replaces the plain one.
        assertTrue(Season.active)
        assertNotEquals(plain, CV.yellow)
        // Written outside any composition: let Compose see the changes now, not in a later test.
        Snapshot.sendApplyNotifications()
    }

    @Test fun deviceMacAnswers() = runBlocking {
        Panel.stub
        assertEquals(DeviceMac.Result.Found("demo", "demo pass+1"), DeviceMac.lookup("CA:B0:00:00:00:01"))
        assertTrue(DeviceMac.lookup("CA:B0:00:00:00:02") is DeviceMac.Result.Expired)
        assertEquals(DeviceMac.Result.Disabled, DeviceMac.lookup("CA:B0:00:00:00:03"))
        assertEquals(DeviceMac.Result.Wait, DeviceMac.lookup("CA:B0:00:00:00:04"))
        assertEquals(DeviceMac.Result.Unknown, DeviceMac.lookup("CA:B0:00:00:00:99"))
        // The pseudo-MAC is stable for the device.
        assertEquals(DeviceMac.get(ctx), DeviceMac.get(ctx))
    }
}
