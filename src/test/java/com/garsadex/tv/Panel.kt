/*
 * The panel stand-in (stubs/panel/PanelStub.java) for every test: started once per JVM on
 * 127.0.0.1:25461, which src/test/resources/hosts names iptv.example (BuildConfig.DEFAULT_SERVER).
 */
package com.garsadex.tv

import android.content.Context
import android.os.Looper
import com.garsadex.tv.data.Prefs
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import panel.PanelStub

object Panel {
    const val USER = "demo"
    const val PASS = "demo pass+1"

    val stub: PanelStub = PanelStub.start(25461)

    /** A saved session, as LoginScreen leaves it after a password sign-in. */
    fun signIn(ctx: Context) {
        stub
        Prefs(ctx).apply { server = BuildConfig.DEFAULT_SERVER; username = USER; password = PASS; viaMac = false }
    }

    /** Lets the main looper's clock (and with it ExoPlayer and Compose) run for [ms]. */
    fun idleFor(ms: Long) {
        val main = shadowOf(Looper.getMainLooper())
        repeat((ms / 10).toInt()) { main.idleFor(Duration.ofMillis(10)) }
    }
}
