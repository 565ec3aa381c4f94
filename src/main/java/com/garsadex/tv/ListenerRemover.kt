/*
 * Unregisters a listener from the activity's player when the Compose effect that returns this
 * object is disposed.
 */
package com.garsadex.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player

internal class ListenerRemover(
    private val activity: VerticalActivity,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    override fun dispose() {
        activity.player.removeListener(listener)
    }
}
