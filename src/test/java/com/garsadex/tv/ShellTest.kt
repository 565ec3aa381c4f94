/*
 * The app shell from MainActivity against the panel stand-in: password and MAC sign-in, a saved
 * session at launch (with the MAC re-check), a refused login at start, and the crash report at the
 * next launch.
 */
package com.garsadex.tv

import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garsadex.tv.data.DeviceMac
import com.garsadex.tv.data.Prefs
import com.garsadex.tv.data.Updater
import com.garsadex.tv.ui.SignIn
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    // Effects on the main thread, as in the app: the test's own dispatcher would resume them on
    // the IO thread that answered, and the screen then misses the change now and then.
    @get:Rule val compose = createEmptyComposeRule(Dispatchers.Main)
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before fun fresh() { Panel.stub; SignIn.signedOut = false }

    private fun shows(text: String) = compose.waitUntil(30_000) {
        runCatching { compose.onNodeWithText(text, substring = true).assertExists() }.isSuccess
    }

    /** Scrolled into view first (where it scrolls): a click lands where the node is drawn. */
    private fun click(text: String) { compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick() }

    @Test fun signInWithPassword() {
        ActivityScenario.launch(MainActivity::class.java)
        shows("isn't activated yet")   // the automatic MAC check knows nothing of this device
        click("Sign in")
        shows("Enter your username and password.")
        compose.onNodeWithText("Username").performTextInput(Panel.USER)
        compose.onNodeWithText("Password").performTextInput("wrong")
        click("Sign in")
        shows("Wrong username or password.")
        assertFalse(Prefs(ctx).loggedIn)
        compose.onNodeWithText("Password").performTextClearance()
        compose.onNodeWithText("Password").performTextInput(Panel.PASS)
        click("Sign in")
        shows("Live TV")
        Prefs(ctx).let { assertEquals(BuildConfig.DEFAULT_SERVER, it.server); assertEquals(Panel.PASS, it.password); assertFalse(it.viaMac) }
    }

    /** DeviceMac keeps the MAC for the process: this test gives the device its own ANDROID_ID and
     *  forgets the MAC afterwards, so no other test meets an activated device. */
    private fun <T> withOwnMac(block: (String) -> T): T {
        val memo = DeviceMac::class.java.getDeclaredField("cached").apply { isAccessible = true }
        memo.set(DeviceMac, null)
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "shell-test-mac")
        try { return block(DeviceMac.get(ctx)) } finally { memo.set(DeviceMac, null) }
    }

    @Test fun signInByMac() = withOwnMac { mac ->
        Panel.stub.activateMac(mac, Panel.USER, Panel.PASS)
        ActivityScenario.launch(MainActivity::class.java)
        shows("Live TV")
        assertTrue(Prefs(ctx).viaMac)
        assertTrue(Panel.stub.requests().any { it == "/cvmac.php?mac=$mac" })
    }

    @Test fun savedMacSessionFollowsMovedCredentials() = withOwnMac { mac ->
        Panel.signIn(ctx)
        Prefs(ctx).apply { password = "old pass"; viaMac = true }
        Panel.stub.activateMac(mac, Panel.USER, Panel.PASS)
        ActivityScenario.launch(MainActivity::class.java)
        shows("Live TV")   // no sign-in screen
        compose.waitUntil(30_000) { Prefs(ctx).password == Panel.PASS }
    }

    @Test fun refusedLoginAtStartSignsOut() {
        Panel.signIn(ctx)
        Prefs(ctx).apply { username = "banned"; password = "banned" }   // the panel answers 404
        ActivityScenario.launch(MainActivity::class.java)
        shows("Press Check again")   // back at sign-in, without the automatic MAC check
        assertFalse(Prefs(ctx).loggedIn)
    }

    @Test fun crashReportAtNextLaunch() {
        val keep = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }   // CrashLog hands on to this one
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
            }
        } finally { Thread.setDefaultUncaughtExceptionHandler(keep) }
        ActivityScenario.launch(MainActivity::class.java)
        shows("GarsaDex ${BuildConfig.VERSION_NAME} on")
        shows("IllegalStateException: boom")
        compose.waitUntil(30_000) { Updater.available != null }
        assertTrue(compose.onAllNodes(hasText("is available", substring = true)).fetchSemanticsNodes().isEmpty())   // held
        click("Continue")
        shows("Sign in with this device")
        shows("GarsaDex 0.7.0 is available")
    }
}
