/*
 * Turns remote-control key presses on the live list into channel jumps. Digits build a number of
 * up to four, 0 with nothing typed recalls the last channel, and Enter, centre, Back or Backspace
 * act on a pending number. Returning true consumes the key, and goTyped and openFull do the lookup
 * and playback.
 */
package com.garsadex.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.garsadex.tv.PlayerActivity
import com.garsadex.tv.data.Channel
import com.garsadex.tv.data.LastChannel

internal class LiveScreenKeyHandler(
    private val radio: Boolean,
    private val all: List<Channel>,
    private val wideScreen: Boolean,
    private val searchFocused: MutableState<Boolean>,
    private val typed: MutableState<String>,
    private val notFound: MutableState<String>,
    private val preview: MutableState<Channel?>,
    private val focusTo: MutableState<Int?>,
    private val switchCat: MutableState<Boolean>,
    private val pv: PreviewPlayer,
    private val shown: List<Channel>,
    private val onPlay: (List<Channel>, Int) -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Key-up events fall through, so each press acts only once.
        if (e.type != KeyEventType.KeyDown) return false
        // while the search box has focus, every key is left to it
        if (searchFocused.value) return false

        // A negative result means the key is not a digit, which the checks below rely on.
        val digit = PlayerActivity.digitOf(e.nativeKeyEvent.keyCode)
        if (digit == 0 && typed.value.isEmpty()) {
            // 0 with nothing typed goes back to the previously watched channel
            val prev = LastChannel.prev(radio)
            val ch = all.firstOrNull { it.id == prev }
            if (ch == null) {
                notFound.value = "No previous ${if (radio) "station" else "channel"} yet"
            } else {
                if (wideScreen) {
                    // wide screen: preview it and move focus to it in its category
                    preview.value = ch
                    focusTo.value = ch.id
                    switchCat.value = true
                } else {
                    // On a narrow screen there is no preview pane, so the channel opens full
                    // screen at once.
                    openFull(wideScreen, pv, shown, onPlay, all, ch)
                }
            }
            return true
        }
        if (digit >= 0) {
            // collect up to 4 digits; once 4 are typed, jump to that number
            notFound.value = ""
            // With "123" typed, pressing 4 gives "1234" and jumps at once; if four digits are
            // still held, the next digit starts over, so 5 gives "5".
            typed.value = (if (typed.value.length < 4) typed.value else "") + digit
            if (typed.value.length >= 4) goTyped(all, radio, typed, notFound, wideScreen, pv, shown, onPlay)
            return true
        }
        if (typed.value.isNotEmpty() && (e.key == Key.DirectionCenter || e.key == Key.Enter)) {
            goTyped(all, radio, typed, notFound, wideScreen, pv, shown, onPlay); return true
        }
        // Back with a pending number only clears it, and returning true keeps the key from also
        // leaving the screen.
        if (typed.value.isNotEmpty() && (e.key == Key.Back || e.key == Key.Backspace)) {
            typed.value = ""; return true
        }
        // Any other key is left to the focused item.
        return false
    }
}
