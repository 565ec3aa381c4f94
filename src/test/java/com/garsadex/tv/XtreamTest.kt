package com.garsadex.tv

import com.garsadex.tv.data.Xtream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XtreamTest {
    @Test fun loginActive() = runBlocking {
        Panel.stub
        val a = Xtream(BuildConfig.DEFAULT_SERVER, Panel.USER, Panel.PASS).login()
        assertEquals(2, a.maxConnections)
    }
}
