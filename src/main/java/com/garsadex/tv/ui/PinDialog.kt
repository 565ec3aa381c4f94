/*
 * Shows a modal dialog that collects a four-digit PIN from an on-screen keypad or from hardware
 * digit keys, and hands each complete PIN to onPin. The pin, msg, forgot and pw values are
 * remembered states shared by the key handler, the keypad buttons and addDigit. addDigit submits
 * the PIN on the fourth digit and clears it. The forgot flag switches the dialog between the
 * keypad and a password form, which stores PIN 0000 through Parental when the password matches.
 * Each branch starts its own delayed focus request whenever it enters composition.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.garsadex.tv.PlayerActivity
import com.garsadex.tv.data.Parental
import kotlinx.coroutines.delay

/**
 * On-screen numeric keypad PIN entry.
 */
@Composable
fun PinDialog(
    title: String,
    sub: String = "",
    /**
     * Account password. When non-null, a "Forgot PIN?" link opens a password form; if the entered password matches,
     * the PIN is reset to 0000 inside this composable.
     */
    password: String? = null,
    /** Message shown when onPin rejects the entered PIN. */
    wrongText: String = "Wrong PIN. Try again.",
    onCancel: () -> Unit,
    onPin: (String) -> Boolean,
) {
    // Holds zero to four digits. addDigit empties it on every fourth digit, so it never stays
    // full.
    val pin = remember { mutableStateOf("") }
    // Status text: wrongText, a reset confirmation or a password error. It is cleared by the next
    // digit, by editing the password, and by opening or leaving the forgot form.
    val msg = remember { mutableStateOf("") }
    // Forgot-PIN reset form state.
    val forgot = remember { mutableStateOf(false) }
    // Typed account password. It is compared as an exact string against password, and only when
    // Reset PIN is pressed.
    val pw = remember { mutableStateOf("") }

    // Focus targets for the "1" key and the password field.
    val first = remember { FocusRequester() }
    val pwFocus = remember { FocusRequester() }

    // Dismissing the dialog, for example with Back when no digit is left to delete, calls
    // onCancel.
    Dialog(onDismissRequest = onCancel) {
        Column(
            Modifier
                .background(CV.surface, RoundedCornerShape(12.dp))
                .padding(26.dp)
                // Hardware digit keys feed the PIN directly; Back/Backspace/Delete remove the last digit.
                // Disabled while the forgot-PIN password form is showing so the text field gets the keys.
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown || forgot.value) return@onPreviewKeyEvent false
                    // A key counts as a digit only when digitOf returns 0 or more. Any other key
                    // goes on to the Back/Delete check.
                    val digit = PlayerActivity.digitOf(event.nativeKeyEvent.keyCode)
                    when {
                        // Returning true consumes the key, so the focused keypad button does not
                        // also react to it.
                        digit >= 0 -> { addDigit(onPin, wrongText, pin, msg, digit); true }
                        event.key == Key.Back || event.key == Key.Backspace || event.key == Key.Delete -> {
                            // The key is consumed only when a digit is removed. With an empty PIN,
                            // Back passes through to the dialog, which then dismisses through
                            // onCancel.
                            if (pin.value.isNotEmpty()) { pin.value = pin.value.dropLast(1); true } else false
                        }
                        else -> false
                    }
                },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The title is replaced while the password form is open.
            Text(if (forgot.value) "Forgot PIN" else title, color = CV.yellow, fontSize = 22.sp)
            if (forgot.value) {
                // Forgot-PIN form. Reset to 0000 here if the account password matches, else show the message.
                Spacer(Modifier.height(10.dp))
                Text(
                    "Enter your account password to reset the PIN to 0000.\n" +
                        "(Signed in by device? Ask your provider for your line's password.)",
                    color = CV.textDim,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(14.dp))
                OutlinedTextField(
                    value = pw.value,
                    onValueChange = { pw.value = it; msg.value = "" },
                    modifier = Modifier
                        .width(320.dp)
                        .focusRequester(pwFocus),
                    placeholder = { Text("Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = CV.text, unfocusedTextColor = CV.text,
                        cursorColor = CV.yellow,
                        focusedBorderColor = CV.yellow, unfocusedBorderColor = CV.textDim,
                    ),
                )
                // A wrong password's message, under the field, red like the keypad's.
                if (msg.value.isNotEmpty()) Text(msg.value, color = CV.red, fontSize = 15.sp, modifier = Modifier.padding(top = 8.dp))
                Spacer(Modifier.height(14.dp))
                Row {
                    Text(
                        "Reset PIN",
                        color = CV.text, fontSize = 18.sp,
                        modifier = Modifier.tvClickable {
                            // A null password never matches. For example, with password "abc",
                            // typing "abc" resets the PIN and typing "ab" sets the error text.
                            if (password != null && pw.value == password) {
                                Parental.pin = Parental.DEFAULT_PIN
                                // Clearing forgot returns to the keypad branch. There the
                                // confirmation shows in yellow, because the message starts with
                                // "PIN reset".
                                forgot.value = false; pw.value = ""
                                msg.value = "PIN reset to 0000."
                            } else {
                                msg.value = "That password isn't right."
                            }
                        }.padding(horizontal = 18.dp, vertical = 10.dp),
                    )
                    Spacer(Modifier.width(16.dp))
                    Text(
                        "Back",
                        color = CV.text, fontSize = 18.sp,
                        modifier = Modifier.tvClickable {
                            // Leaves the form without resetting anything and discards both the
                            // typed password and the message.
                            forgot.value = false; pw.value = ""; msg.value = ""
                        }.padding(horizontal = 18.dp, vertical = 10.dp),
                    )
                }
                // Focus the password field when the form opens.
                LaunchedEffect(Unit) {
                    // The delay and runCatching let the field join the focus tree first. A failed
                    // focus request is ignored rather than thrown.
                    delay(100)
                    runCatching { pwFocus.requestFocus() }
                }
            } else {
            // The subtitle and its spacing appear only when sub is non-empty.
            if (sub.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(sub, color = CV.textDim, fontSize = 15.sp, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(16.dp))
            // 4-slot dots: filled as digits arrive.
            Row {
                // There are always four slots, because addDigit caps the PIN at four. With pin
                // "12", slots 0 and 1 show a dot and slots 2 and 3 are blank.
                repeat(4) { i ->
                    Box(
                        Modifier
                            .padding(6.dp)
                            .size(46.dp)
                            .background(CV.surfaceHi, RoundedCornerShape(8.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(if (i < pin.value.length) "●" else "", color = CV.yellow, fontSize = 24.sp)
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
            // The single space keeps the line's height when there is no message, so the keypad
            // does not shift. Every message except the reset confirmation is red.
            Text(msg.value.ifEmpty { " " }, color = if (msg.value.startsWith("PIN reset")) CV.yellow else CV.red, fontSize = 15.sp)
            Spacer(Modifier.height(6.dp))

            // Keypad rows: 1 2 3 | 4 5 6 | 7 8 9 | ⌫ 0 ✕
            val rows = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("⌫", "0", "✕"))
            rows.forEach { row ->
                Row {
                    row.forEach { key ->
                        Box(
                            Modifier
                                .padding(4.dp)
                                .size(74.dp, 50.dp)
                                .let { if (key == "1") it.focusRequester(first) else it }
                                .tvClickable {
                                    // ⌫ on an empty PIN leaves it empty, because dropLast on ""
                                    // returns "". Digit labels go through toInt into addDigit,
                                    // exactly like hardware keys.
                                    when (key) {
                                        "⌫" -> pin.value = pin.value.dropLast(1)
                                        "✕" -> onCancel()
                                        else -> addDigit(onPin, wrongText, pin, msg, key.toInt())
                                    }
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(key, color = CV.text, fontSize = 22.sp)
                        }
                    }
                }
            }
            // The Forgot PIN link is offered only when an account password was supplied to compare
            // against.
            if (password != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "Forgot PIN?",
                    color = CV.textDim, fontSize = 15.sp,
                    modifier = Modifier.tvClickable { forgot.value = true; msg.value = "" }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                )
            }

                // Focus the 1 key on open. Short delay gives Compose a frame to lay out the focus tree first.
                LaunchedEffect(Unit) {
                    // This effect sits inside the keypad branch, so it runs again each time the
                    // branch returns, for example after Back or a reset in the password form.
                    delay(100)
                    runCatching { first.requestFocus() }
                }
            }
        }
    }
}

/** Appends a digit; on the fourth, submits the PIN and shows wrongText if it is rejected. */
private fun addDigit(
    onPin: (String) -> Boolean,
    wrongText: String,
    pin: MutableState<String>,
    msg: MutableState<String>,
    digit: Int,
) {
    // This guard keeps the PIN from growing past four digits. The PIN is cleared at four, so the
    // guard only matters if that reset is skipped.
    if (pin.value.length >= 4) return
    // String plus Int appends the digit's decimal text: "12" + 3 gives "123".
    pin.value += digit
    msg.value = ""
    if (pin.value.length == 4) {
        val entered = pin.value
        // The PIN is cleared before onPin runs, so the slots are empty after a submission whatever
        // onPin returns. What happens after an accepted PIN is left to the caller.
        pin.value = ""
        // wrongText appears only when onPin returns false. It stays until the next digit clears
        // it.
        if (!onPin(entered)) msg.value = wrongText
    }
}
