/*
 * Click handler that selects its captured channel and leaves the day untouched when a channel with
 * the same id is already selected.
 */
package com.garsadex.tv.ui

import com.garsadex.tv.data.Channel

internal class ChannelSelect(
    private val ch: Channel, private val chan: androidx.compose.runtime.MutableState<Channel?>,
    private val day: androidx.compose.runtime.MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        val current = chan.value
        // Switching to another channel resets the selected day to 0.
        if (current == null || current.id != ch.id) {
            chan.value = ch
            day.value = 0
        }
    }
}
