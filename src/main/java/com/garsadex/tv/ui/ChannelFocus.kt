/*
 * Selects its captured channel when that channel's item gains focus, writing the same channel and
 * day state that the click handler in ChannelSelect writes.
 */
package com.garsadex.tv.ui

import androidx.compose.ui.focus.FocusState

import com.garsadex.tv.data.Channel

internal class ChannelFocus(
    private val ch: Channel,
    private val chan: androidx.compose.runtime.MutableState<Channel?>,
    private val day: androidx.compose.runtime.MutableState<Int>,
) : (FocusState) -> Unit {
    override fun invoke(it: FocusState) {
        if (it.isFocused) {
            // Channels are matched by id, so refocusing the channel already selected keeps its
            // chosen day.
            val current = chan.value
            // Switching to another channel resets the selected day to 0.
            if (current == null || current.id != ch.id) {
                chan.value = ch
                day.value = 0
            }
        }
    }
}
