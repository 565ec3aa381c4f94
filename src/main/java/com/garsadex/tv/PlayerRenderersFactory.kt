/*
 * Builds Media3 video renderers with the stock defaults, except in the activity's testNoHw mode.
 * In that mode the codec selector hides every MediaCodec decoder for MPEG-2 video, so
 * MediaCodec-based renderers cannot play those streams.
 */
package com.garsadex.tv

import android.content.Context
import android.os.Handler

import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.VideoRendererEventListener

internal class PlayerRenderersFactory(private val activity: PlayerActivity) :
    DefaultRenderersFactory(activity) {
    override fun buildVideoRenderers(context: Context, extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector, enableDecoderFallback: Boolean,
        eventHandler: Handler, eventListener: VideoRendererEventListener,
        allowedVideoJoiningTimeMs: Long, out: ArrayList<Renderer>) {
        // testNoHw is read when renderers are built, not per stream. Every MIME type other than
        // MPEG-2 still goes to the original selector unchanged.
        val selector = if (!activity.testNoHw) mediaCodecSelector else MediaCodecSelector { mime, secure, tunneling ->
            // Test mode: offer no MediaCodec decoders for MPEG-2
            if (mime == MimeTypes.VIDEO_MPEG2) emptyList()
            else mediaCodecSelector.getDecoderInfos(mime, secure, tunneling)
        }
        // Handing the wrapped selector to the default implementation keeps fallback, joining time
        // and extension mode as the defaults set them.
        super.buildVideoRenderers(context, extensionRendererMode, selector,
            enableDecoderFallback, eventHandler, eventListener, allowedVideoJoiningTimeMs, out)
    }
}
