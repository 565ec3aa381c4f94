/*
 * On an Up key press, moves focus to up and consumes the event.
 */
package com.garsadex.tv.ui

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class FocusUpKeyHandler(private val up: FocusRequester?) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Key-up is not consumed, and a failing requestFocus is ignored but still returns true.
        if (up != null && e.type == KeyEventType.KeyDown && e.key == Key.DirectionUp) { runCatching { up?.requestFocus() }; return true }
        return false
    }
}
