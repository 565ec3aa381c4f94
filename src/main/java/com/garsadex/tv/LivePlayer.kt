/*
 * Keeps one ExoPlayer for the process, built the first time get or play needs it, and sends
 * channel playback through it. play resumes the loaded stream when the URL matches and otherwise
 * replaces the media item. url reads back what is loaded so that this comparison works. Both play
 * and stop keep Rec's previewing flag in step with playback.
 */
package com.garsadex.tv

import android.content.Context
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.DefaultExtractorsFactory
import com.garsadex.tv.rec.Rec

/** Holds one ExoPlayer for the whole app, created lazily on first use. */
object LivePlayer {
    // Single process-wide player instance
    private var exo: ExoPlayer? = null
    var inFullScreen = false
    var handoff = false
    var adopted = false

    /**
     * The player is built on the application context, so the shared instance never holds an
     * Activity.
     */
    fun get(ctx: Context): ExoPlayer = exo ?: build(ctx.applicationContext).also { exo = it }

    private fun build(ctx: Context): ExoPlayer {
        // Extension renderers (e.g. a bundled decoder) are enabled alongside the platform ones.
        val renderers = DefaultRenderersFactory(ctx)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            .setEnableDecoderFallback(true)
        // Seek back moves 10 s and seek forward moves 30 s. The media source factory adds the
        // caption-aware TS extractor.
        return ExoPlayer.Builder(ctx, renderers)
            .setMediaSourceFactory(sources(http()))
            .setSeekBackIncrementMs(10_000).setSeekForwardIncrementMs(30_000)
            .build()
    }

    // HTTP requests time out after 10 s to connect and 20 s per read. Redirects between http
    // and https are followed.
    fun http(): DefaultHttpDataSource.Factory = DefaultHttpDataSource.Factory()
        .setUserAgent("GarsaDex/1.0")
        .setAllowCrossProtocolRedirects(true)
        .setConnectTimeoutMs(10_000).setReadTimeoutMs(20_000)

    /** MediaSource.Factory for the live player. The MPEG-TS extractor is told to expose
     *  embedded CEA-608 captions (CC1) as a text track. */
    fun sources(http: DataSource.Factory): DefaultMediaSourceFactory {
        // Only one CEA-608 format is listed, on accessibility channel 1, so CC1 is exposed and the
        // other caption channels are not.
        val caption = Format.Builder()
            .setSampleMimeType(MimeTypes.APPLICATION_CEA608)
            .setAccessibilityChannel(1)            // CC1
            .build()
        val extractors = DefaultExtractorsFactory()
            .setTsSubtitleFormats(listOf(caption))
        return DefaultMediaSourceFactory(http, extractors)
    }

    /** The URL currently loaded, or null if there is no player or it is idle. */
    fun url(): String? {
        val p = exo ?: return null
        // An idle player reports null, whether it was never prepared or was stopped. play then
        // treats any URL as new and prepares it again.
        if (p.playbackState == Player.STATE_IDLE) return null
        return p.currentMediaItem?.localConfiguration?.uri?.toString()
    }

    fun play(ctx: Context, u: String) {
        val p = get(ctx)
        // Set before the same-URL early return so it also flips on re-open.
        Rec.previewing = true
        // Same URL already loaded: just resume, don't reconnect.
        if (url() == u) { p.playWhenReady = true; return }
        // New channel: load it. setMediaItem + prepare replaces the previous item.
        p.setMediaItem(MediaItem.fromUri(u)); p.prepare(); p.playWhenReady = true
    }

    /** Stop and clear. Does NOT release the player. */
    fun stop() { exo?.run { stop(); clearMediaItems() }; Rec.previewing = false }
}
