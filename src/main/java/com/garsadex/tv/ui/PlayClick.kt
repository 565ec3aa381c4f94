/*
 * Click handler calling onPlay with its captured items, index ix and a Long of 0L.
 */
package com.garsadex.tv.ui

import com.garsadex.tv.PlayerActivity

internal class PlayClick(
    private val onPlay: (List<PlayerActivity.Item>, Int, Long) -> Unit,
    private val items: List<PlayerActivity.Item>, private val ix: Int,
) : () -> Unit {
    override fun invoke() {
        onPlay(items, ix, 0L)
    }
}
