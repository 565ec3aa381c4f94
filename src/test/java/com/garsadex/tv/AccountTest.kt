/*
 * The Account tab, the update, the panel's messages and the seasonal theme, from MainActivity with
 * a saved session against the panel stand-in.
 */
package com.garsadex.tv

import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Environment
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garsadex.tv.data.Parental
import com.garsadex.tv.data.Prefs
import com.garsadex.tv.data.Updater
import com.garsadex.tv.rec.Rec
import com.garsadex.tv.ui.CV
import com.garsadex.tv.ui.Season
import com.garsadex.tv.ui.SignIn
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowPackageInstaller

/**
 * Each test writes a saved session for Panel.stub, launches MainActivity and waits for the welcome
 * popup. The singletons that outlive a test's activity are reset in fresh.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    // Effects on the main thread, as in the app (see ShellTest).
    @get:Rule val compose = createEmptyComposeRule(Dispatchers.Main)
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * popupOnceAndBanner reassigns this, so close always closes the activity launched last.
     */
    private lateinit var app: ActivityScenario<MainActivity>

    /**
     * Every reset and the saved session come before ActivityScenario.launch, so the new activity
     * starts from them.
     */
    @Before fun fresh() {
        SignIn.signedOut = false
        // Parental keeps the first test's preferences: bind it to this test's.
        Parental::class.java.getDeclaredField("prefs").run { isAccessible = true; set(Parental, null) }
        Season.apply(null, null)   // no theme until the panel sends one
        // updateCheckAndInstall leaves Updater in Failed. Back to Idle so the next test starts
        // without it.
        Updater.setState(Updater.St.Idle)
        Panel.signIn(ctx)
        app = ActivityScenario.launch(MainActivity::class.java)
        // The 30 s wait also holds each test until the panel's messages have come in.
        shows("Welcome to GarsaDex")   // the panel's popup is up once the messages arrived
    }

    @After fun close() = app.close()

    /**
     * Polls for up to 30 s until a matching node exists; waitUntil throws on timeout, failing the
     * test. substring defaults to true, so "(30 days left)" matches inside a longer line.
     */
    private fun shows(text: String, substring: Boolean = true) = compose.waitUntil(30_000) {
        runCatching { compose.onNodeWithText(text, substring).assertExists() }.isSuccess
    }

    /**
     * Matches clickable nodes containing the text. inDialog keeps "OK" or "Later" from matching a
     * node on the screen behind the dialog. A failed performScrollTo, for a node outside any
     * scrollable list, is ignored.
     */
    private fun click(text: String, inDialog: Boolean = false) {
        val m = hasText(text, substring = true) and hasClickAction()
        compose.onNode(if (inDialog) m and hasAnyAncestor(isDialog()) else m)
            .apply { runCatching { performScrollTo() } }.performClick()
    }

    /** A dialog takes the clicks: close the popup and then the update offer that follows it. */
    private fun account() {
        // The popup comes first, then the update offer, because Panel.stub announces a code newer
        // than the build. Account is only clickable once both are gone.
        click("OK", inDialog = true)
        shows("GarsaDex 0.7.0 is available")
        click("Later", inDialog = true)
        click("Account")
        shows("Device MAC")
    }

    @Test fun accountShowsExpiryAndScreens() {
        account()
        shows("(30 days left)")
        shows("0 in use of 2")
        // substring = false, so the banner line "Maintenance: …" alone does not pass.
        shows("Maintenance", substring = false)   // the message history (the banner says "Maintenance: …")
    }

    @Test fun playerSettingIsKept() {
        account()
        click("Picture")
        shows("Stretch")
        // One click on Picture moves the setting to Stretch, stored as RESIZE_MODE_FILL. After
        // recreate, Stretch must still show, read back from Prefs.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, Prefs(ctx).aspect)
        app.recreate()
        shows("Stretch")
    }

    @Test fun chooseStorageVolume() {
        // Robolectric's storage reads as unmounted
        ShadowEnvironment.setExternalStorageState(ctx.getExternalFilesDir(null)!!, Environment.MEDIA_MOUNTED)
        account()
        // The first volume Rec lists. Choosing it must mark it with ✓ and store its path under
        // "dir" in the "recordings" preferences.
        val vol = Rec.volumes(ctx).first()
        click(vol.label)
        shows("✓ ${vol.label}")
        assertEquals(vol.dir.path, ctx.getSharedPreferences("recordings", 0).getString("dir", ""))
    }

    @Test fun parentalOffWithPinAndNewPin() {
        account()
        // Four clicks of 0 on the dialog's keys must turn the lock off. Entering the PIN a second
        // time changes it, here to 1234.
        click("Lock adult categories")
        "0000".forEach { click("$it", inDialog = true) }
        compose.waitUntil(30_000) { !Parental.enabled }
        click("Change PIN")
        "00001234".forEach { click("$it", inDialog = true) }   // the current PIN, then the new one
        compose.waitUntil(30_000) { Parental.pin == "1234" }
    }

    @Test fun updateCheckAndInstall() {
        account()
        // Equal to the build's own code, so no newer version is found. The finally restores 43
        // even when the check fails, and the steps below rely on it.
        Panel.stub.updateCode = BuildConfig.VERSION_CODE
        try { click("Check for updates"); shows("You have the newest version.") } finally { Panel.stub.updateCode = 43 }
        click("Check for updates")
        shows("GarsaDex 0.7.0 is available.")
        click("Later", inDialog = true)   // found by hand, the update is offered again
        // After Later, the offer is gone, and installing goes through the Account tab's button.
        click("Install GarsaDex 0.7.0")
        // Robolectric's installer answers a commit at once, without a status (read as a failure).
        compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); Updater.state is Updater.St.Failed }
        // The committed session's status receiver, as the installer answers through it.
        val installer = ctx.packageManager.packageInstaller
        // The one session the install opened; single() fails on none or several.
        val session = installer.openSession(installer.mySessions.single().sessionId)
        // Reflection reads the shadow session's private statusReceiver. Sending to it stands for
        // the system installer's reply.
        val receiver = ShadowPackageInstaller.ShadowSession::class.java.getDeclaredField("statusReceiver")
            .apply { isAccessible = true }.get(Shadow.extract(session)) as IntentSender
        // Sends an installer status, then idles the main looper, so the app's receiver runs before
        // the asserts that follow.
        fun answer(status: Int, extra: Intent.() -> Unit = {}) {
            receiver.sendIntent(ctx, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extra), null, null)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Pending user action must start the confirm intent it carries and put Updater back to
        // Idle.
        answer(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        assertEquals(confirm.action, shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity.action)
        assertEquals(Updater.St.Idle, Updater.state)
        // A storage failure must map to the free-space message.
        answer(PackageInstaller.STATUS_FAILURE_STORAGE)
        shows("There isn't enough free space on this device for the update.")
    }

    /**
     * The second launch clears the recorded requests and waits for the messages request, then for
     * idle. Only then does the absence of the welcome text show the popup appears once.
     */
    @Test fun popupOnceAndBanner() {
        shows("Maintenance: Planned maintenance")
        click("OK", inDialog = true)
        app.close()
        Panel.stub.clearRequests()
        app = ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(30_000) { Panel.stub.requests().any { it.startsWith("/cvmsg.php") } }
        compose.waitForIdle()
        assertEquals(0, compose.onAllNodes(hasText("Welcome to GarsaDex")).fetchSemanticsNodes().size)
    }

    @Test fun seasonalThemeApplied() {
        shows("Happy holidays")   // the stand-in's Christmas greeting
        // The greeting's theme key must be set, and its accent must become CV.yellow.
        assertEquals("christmas", Season.key)
        assertEquals(Season.LOOKS.getValue("christmas").accent, CV.yellow)
        account()
        // Clicking Animation once must turn the seasonal animation off.
        click("Animation")
        assertFalse(Season.animOn)
    }

    @Test fun signOutBackToSignIn() {
        account()
        // Signing out must land on the sign-in screen and clear the stored login flag.
        click("Sign out")
        shows("Press Check again to sign in with this device.")
        assertFalse(Prefs(ctx).loggedIn)
    }
}
