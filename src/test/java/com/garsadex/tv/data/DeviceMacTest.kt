/*
 * Every answer the panel's cvmac.php gives a device MAC (sign-in by MAC goes through the first).
 */
package com.garsadex.tv.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.garsadex.tv.Panel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceMacTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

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
