/*
 * Installs a tap detector that suspends while the pointer input block runs, handing the same
 * captured list and index to onPlay.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

import com.garsadex.tv.data.Channel

/** Plays channel [i] of [chans] on every tap. */
internal suspend fun PointerInputScope.detectPlayTaps(
    onPlay: (List<Channel>, Int) -> Unit, chans: List<Channel>, i: Int,
) = detectTapGestures {
        // The list and index are fixed when the detector starts, not read per tap.
        onPlay(chans, i)
    }
