/*
 * The sign-in screen: this device's MAC (checked with the panel automatically unless the user
 * signed out) beside the username and password form. A sign-in saves the session in Prefs and
 * hands the Xtream client to MainActivity.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garsadex.tv.BuildConfig
import com.garsadex.tv.R
import com.garsadex.tv.data.DeviceMac
import com.garsadex.tv.data.Prefs
import com.garsadex.tv.data.Xtream
import com.garsadex.tv.data.XtreamException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** The provider's server (fixed; there is no custom-server entry). */
private const val PROVIDER = BuildConfig.DEFAULT_SERVER

/**
 * Renders the sign-in screen and holds all of its state locally. Both sign-in paths build an
 * Xtream client for the fixed server and call login(). Only after that succeeds do they write the
 * session to Prefs, clear SignIn.signedOut and call onLoggedIn. Failures only update on-screen
 * text and never touch Prefs.
 */
@Composable
fun LoginScreen(prefs: Prefs, onLoggedIn: (Xtream) -> Unit) {
    val ctx = LocalContext.current.applicationContext

    // Read once and kept for the life of this composition. The same value is shown in the MAC pane
    // and sent to DeviceMac.lookup.
    val mac = remember { DeviceMac.get(ctx) }
    // The username is prefilled only when the last saved session came from a username/password
    // sign-in, so credentials issued by a MAC lookup never show in the field. The password always
    // starts empty and is never read back from Prefs.
    var username by remember { mutableStateOf(if (prefs.viaMac) "" else prefs.username) }
    var password by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // Null hides the error line under the password field. Each go() call clears it before a new
    // attempt.
    var error by remember { mutableStateOf<String?>(null) }

    // MAC sign-in
    var macBusy by remember { mutableStateOf(false) }
    // An empty string hides the message row in the MAC pane; anything else is shown under the MAC.
    var macMsg by remember { mutableStateOf("") }

    // Coroutines launched here are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Attached to the "Check again" button so initial focus can be placed on it.
    val macFocus = remember { FocusRequester() }
    val server = PROVIDER

    /** Username/password sign-in. */
    fun go() {
        // Both fields must be non-blank. The username is trimmed for the request and for Prefs, so
        // "  bob " becomes "bob", but the password is used exactly as typed.
        if (username.isNotBlank() && password.isNotBlank()) {
            // Setting busy before launching disables the Sign in button and shows its spinner
            // until the attempt ends.
            busy = true; error = null
            scope.launch {
                val x = Xtream(server, username.trim(), password)
                try {
                    x.login() // settings are saved only once login succeeds
                    // The stored server is the client's base value, not the PROVIDER constant
                    // passed in.
                    prefs.server = x.base
                    prefs.username = username.trim()
                    prefs.password = password
                    prefs.viaMac = false
                    // Clearing this flag means the next time this screen is shown, the MAC check
                    // runs on its own again.
                    SignIn.signedOut = false
                    onLoggedIn(x)
                } catch (e: XtreamException) {
                    // Panel errors are shown as they are; any other exception gets a "Login
                    // failed:" prefix.
                    error = e.message
                } catch (e: Exception) {
                    error = "Login failed: ${e.message}"
                }
                // This runs after either outcome, including after onLoggedIn has returned.
                busy = false
            }
        } else error = "Enter your username and password."
    }

    /** Signs in by looking up this device's MAC. */
    fun checkMac() {
        // Any press while a lookup is running returns here, so lookups never overlap.
        if (macBusy) return
        macBusy = true; macMsg = "Checking this device…"
        scope.launch {
            // The when yields null on a successful sign-in and the text to show in every other
            // case.
            val msg =
                when (val r = DeviceMac.lookup(mac)) {
                    is DeviceMac.Result.Found -> {
                        // The panel supplies the credentials, so the user types nothing on this
                        // path.
                        val x = Xtream(server, r.username, r.password)
                        try {
                            x.login() // settings are saved only once login succeeds
                            prefs.server = x.base
                            prefs.username = r.username
                            prefs.password = r.password
                            // Marks the session as MAC-based, which keeps these credentials out of
                            // the username field next time.
                            prefs.viaMac = true
                            SignIn.signedOut = false
                            onLoggedIn(x)
                            null
                        } catch (e: XtreamException) { e.message ?: "Sign-in failed." }
                        catch (e: Exception) { "Sign-in failed: ${e.message}" }
                    }
                    is DeviceMac.Result.Unknown ->
                        "This device isn't activated yet. Give the MAC above to your provider, then press Check again."
                    is DeviceMac.Result.Expired -> {
                        // exp is in seconds and is multiplied by 1000 for Date's milliseconds, so
                        // exp = 1 gives Date(1000). The date is formatted in the default locale
                        // and time zone. An exp of 0 or less leaves the date phrase out, giving
                        // "expired." on its own.
                        val d = if (r.exp > 0) " on " + SimpleDateFormat("MMMM d, yyyy", Locale.getDefault()).format(Date(r.exp * 1000)) else ""
                        "The subscription for this device expired$d. Contact your provider to renew."
                    }
                    is DeviceMac.Result.Disabled -> "This device is turned off. Contact your provider."
                    is DeviceMac.Result.Wait -> "Too many tries from this connection. Please wait an hour and try again."
                    is DeviceMac.Result.Error -> r.msg
                }
            // On success msg is null, which becomes "" and hides the message row.
            macMsg = msg ?: ""
            macBusy = false
        }
    }

    // Focus starts on the MAC "Check again" button. Unless the user signed out, this device is
    // checked automatically; after a sign-out they press Check again themselves.
    LaunchedEffect(Unit) {
        // requestFocus can throw if the requester is not yet attached to a laid-out node.
        // runCatching drops that failure so the MAC check below still runs.
        runCatching { macFocus.requestFocus() }
        // LaunchedEffect(Unit) runs this once each time the screen enters composition.
        if (!SignIn.signedOut) checkMac()
        else macMsg = "Press Check again to sign in with this device."
    }

    // One colour set shared by the username and password fields.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = CV.text,
        unfocusedTextColor = CV.text,
        focusedBorderColor = CV.yellow,
        unfocusedBorderColor = CV.textDim,
        cursorColor = CV.yellow,
        focusedLabelColor = CV.yellow,
    )

    /** Sign-in via the device MAC (no credentials). [modifier] sizes the pane (full width when
     *  stacked, weighted half side by side). */
    @Composable
    fun MacPane(modifier: Modifier) {
        // Reads mac, macMsg and macBusy from the enclosing function, so it redraws whenever a
        // lookup updates them.
        Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Sign in with this device", color = CV.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(CV.surfaceHi, RoundedCornerShape(12.dp))
                    .padding(18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Device MAC", color = CV.textDim, fontSize = 15.sp)
                Spacer(Modifier.height(4.dp))
                Text(mac, color = CV.yellow, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                if (macMsg.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    Text(macMsg, color = CV.text, fontSize = 15.sp, textAlign = TextAlign.Center)
                }
            }
            Spacer(Modifier.height(14.dp))
            // The button stays enabled during a lookup; repeat presses are ignored by the guard at
            // the top of checkMac. While busy, a spinner replaces the label.
            Button(
                onClick = { checkMac() },
                modifier = Modifier.fillMaxWidth().height(52.dp).focusRequester(macFocus),
                colors = ButtonDefaults.buttonColors(containerColor = CV.red, contentColor = CV.text),
            ) {
                if (macBusy) CircularProgressIndicator(Modifier.size(22.dp), color = CV.yellow, strokeWidth = 2.dp)
                else Text("Check again", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        }
    }

    /** Username/password sign-in. */
    @Composable
    fun LoginPane(modifier: Modifier) {
        // Reads and writes username, password, showPassword, busy and error from the enclosing
        // function.
        Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Or use your username and password", color = CV.textDim, fontSize = 16.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(10.dp))

            // The typed text is stored untrimmed; trimming happens only when submitting.
            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Username") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                colors = fieldColors,
            )
            Spacer(Modifier.height(10.dp))

            // Masking and the keyboard type both follow showPassword, so the icon and the row
            // below stay in step.
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Password") },
                singleLine = true,
                visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = if (showPassword) KeyboardType.Text else KeyboardType.Password,
                    imeAction = ImeAction.Done,
                ),
                trailingIcon = {
                    IconButton(onClick = { showPassword = !showPassword }) { PassVisibilityIcon(showPassword) }
                },
                colors = fieldColors,
            )

            // A second toggle for the same showPassword state, clickable through tvClickable. The
            // trailing eye icon flips the same flag.
            Row(
                Modifier.fillMaxWidth().padding(top = 4.dp).tvClickable { showPassword = !showPassword }.padding(horizontal = 4.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
            ) {
                // Draws a checked box when the password is visible and an empty box when it is
                // hidden.
                Text(if (showPassword) "\u2611" else "\u2610",
                     color = if (showPassword) CV.yellow else CV.textDim, fontSize = 20.sp)
                Spacer(Modifier.width(8.dp))
                Text("Show password", color = CV.text, fontSize = 16.sp)
            }

            // Shows the last failure from go(), including the blank-field message.
            error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = CV.yellow)
            }
            Spacer(Modifier.height(12.dp))

            // Disabled while a username/password attempt is running, which blocks a second
            // concurrent login from this button.
            Button(
                onClick = { go() }, enabled = !busy,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                colors = ButtonDefaults.buttonColors(containerColor = CV.red, contentColor = CV.text),
            ) {
                if (busy) CircularProgressIndicator(Modifier.size(22.dp), color = CV.yellow, strokeWidth = 2.dp)
                else Text("Sign in", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        }
    }

    // BoxWithConstraints exposes maxWidth, which picks the layout below.
    BoxWithConstraints(Modifier.fillMaxSize().background(CV.bg), contentAlignment = Alignment.Center) {
        // Wider than 760dp: the two options sit side by side. Narrower: they stack
        // (MAC on top, username/password below).
        val twoPane = maxWidth > 760.dp
        // The width cap applies before padding, so content gets at most 900 − 48 = 852dp in
        // two-pane mode or 412dp stacked. The scroll lets a stacked layout fit short screens.
        Column(
            Modifier
                .widthIn(max = if (twoPane) 900.dp else 460.dp)
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The logo is smaller side by side, leaving more height for the panes.
            Image(
                painter = painterResource(R.drawable.logo),
                contentDescription = "Palmview",
                modifier = Modifier.height(if (twoPane) 90.dp else 110.dp),
            )
            Spacer(Modifier.height(20.dp))

            if (twoPane) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Equal weights split what the spacers and divider leave. At full width that
                    // is 852 − 49 = 803dp, about 401.5dp per pane.
                    MacPane(Modifier.weight(1f))
                    Spacer(Modifier.width(24.dp))
                    // hairline divider between the two options
                    Box(Modifier.width(1.dp).height(300.dp).background(CV.textDim.copy(alpha = 0.3f)))
                    Spacer(Modifier.width(24.dp))
                    LoginPane(Modifier.weight(1f))
                }
            } else {
                // In the stacked layout the MAC pane comes first, above the username/password
                // form.
                MacPane(Modifier.fillMaxWidth())
                Spacer(Modifier.height(28.dp))
                LoginPane(Modifier.fillMaxWidth())
            }
        }
    }
}
