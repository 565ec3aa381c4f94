package com.garsadex.tv.ui

import android.content.Context
import androidx.media3.exoplayer.ExoPlayer
import com.garsadex.tv.LivePlayer

/**
 * Wrapper thin qui expose le player ExoPlayer de LivePlayer pour la preview.
 * Quand LivePlayer.inFullScreen = true, stop() ne touche pas au player.
 */
internal class PreviewPlayer(private val ctx: Context) {
    val player: ExoPlayer get() = LivePlayer.get(ctx)

    fun play(u: String) { LivePlayer.play(ctx, u) }

    fun stop() {
        // Ne pas stop si on est en full-screen
        if (!LivePlayer.inFullScreen) LivePlayer.stop()
    }

    fun release() {
        stop()
    }
}
