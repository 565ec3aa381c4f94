/*
 * The full-screen player. Callers fill the static queue (and, for live TV, allLive) and start it
 * with an "index" into the queue and, for the first item, a "startMs" resume position.
 */
package com.garsadex.tv

import android.view.KeyEvent
import androidx.activity.ComponentActivity
import com.garsadex.tv.data.Catchup
import com.garsadex.tv.data.Xtream

class PlayerActivity : ComponentActivity() {

    /**
     * One playable entry. url is http(s), "enc://<download key>", "file://<path>" or
     * "tail://<chId>:<start>"; a catch-up entry plays [overrideUrl] instead. key is "l<id>" for
     * live, "m<id>" for a movie and "e<id>" for an episode (the Resume and download keys).
     */
    data class Item(
        val url: String,
        val title: String,
        val isTrailer: Boolean = false,
        val key: String = "",
        val seriesId: Int = 0,
        val poster: String = "",
        val isRadio: Boolean = false,
        val num: Int = 0,
        val overrideUrl: Catchup? = null,
    )

    companion object {
        var queue: List<Item> = emptyList()
        /** Every numbered live channel, sorted by number, for typed channel numbers. */
        var allLive: List<Item> = emptyList()

        /** 0..9 for the digit and numpad keys, -1 for any other key. */
        fun digitOf(keyCode: Int): Int = when (keyCode) {
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> keyCode - KeyEvent.KEYCODE_0
            in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> keyCode - KeyEvent.KEYCODE_NUMPAD_0
            else -> -1
        }
    }

    /** The signed-in panel, for the guide panel and record-now extensions. */
    lateinit var xt: Xtream
    /** Read by PlayerRenderersFactory when the renderers are built. */
    var testNoHw = false
}
