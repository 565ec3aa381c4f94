/*
 * Sets a shared error flag on any playback error and clears it only when the player starts playing
 * again, so pausing never clears it.
 */
package com.garsadex.tv.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

/** Player listener bridging playback state → pvError mutable state. */
internal class PvErrorListener(
    private val pvError: MutableState<Boolean>
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) { pvError.value = true }
    override fun onIsPlayingChanged(isPlaying: Boolean) { if (isPlaying) pvError.value = false }
}
