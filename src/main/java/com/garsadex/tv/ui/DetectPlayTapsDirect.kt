/*
 * Behaves the same as detectPlayTaps, suspending for as long as the pointer input block runs.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

import com.garsadex.tv.data.Channel

/** Like [detectPlayTaps]: plays channel [i] of [chans] on every tap. */
internal suspend fun PointerInputScope.detectPlayTapsDirect(
    onPlay: (List<Channel>, Int) -> Unit, chans: List<Channel>, i: Int,
) = detectTapGestures {
        // No double-tap or long-press handler is given, so every press ends here as a plain tap.
        onPlay(chans, i)
    }
