/*
 * The listener is removed before the player is released, so the error flag gets no further
 * callbacks from a player being torn down.
 */
package com.garsadex.tv.ui

import androidx.compose.runtime.DisposableEffectResult

/** Detaches the player listener and releases the player on dispose. */
internal class PreviewPlayerDisposable(
    private val pv: PreviewPlayer,
    private val listener: PvErrorListener
) : DisposableEffectResult {
    override fun dispose() {
        pv.player.removeListener(listener)
        pv.release()
    }
}
