/*
 * Draws one channel row with its icon, its name and, when the channel sits in a screen slot, a
 * "Screen N" tag. slots holds the channel for each screen, and slotState holds the slot that the
 * next click fills; all rows share both. A click writes the channel into that slot, and each row
 * then recomputes its tag from slots.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.garsadex.tv.data.Channel

@Composable
internal fun LazyItemScope.ChannelItem(
    items: List<Channel>,
    index: Int,
    slots: SnapshotStateList<Channel?>,
    slotState: MutableState<Int>,
) {
    var slot by slotState
    val ch = items[index]
    // indexOf returns the first matching slot, so a channel placed in two slots shows the lower
    // number; -1 means unassigned.
    val slotIndex = slots.indexOf(ch)
    val inSlot = slotIndex >= 0
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp).tvClickable(
            inSlot,
        ) {
            // This replaces whatever channel held the current slot. slot must be a valid index,
            // and slots needs at least two entries for the check below.
            slots[slot] = ch
            // After filling the first screen, move on to the second while it is still empty
            if (slot == 0 && slots[1] == null) slot = 1
        }.padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(
            model = ch.icon.ifEmpty { null },
            contentDescription = null,
            modifier = Modifier.size(56.dp, 36.dp),
        )
        Spacer(Modifier.width(10.dp))
        Text(
            ch.name,
            Modifier.weight(1f),
            color = CV.text,
            fontSize = 16.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The zero-based slot becomes a one-based label, so slot 1 shows "Screen 2".
        if (inSlot) Text(
            "Screen ${slotIndex + 1}",
            color = CV.yellow,
            fontSize = 12.sp,
        )
    }
}
