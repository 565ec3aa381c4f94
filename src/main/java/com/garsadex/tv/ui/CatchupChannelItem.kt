/*
 * Draws one row of a catch-up channel list inside a lazy list, showing the channel's icon, its
 * name and how many archive days it has. The row reads and writes two shared states, chanState and
 * dayState, through a focus handler and a click handler. Both handlers are built once per channel.
 * The highlight comes from comparing the row's id with the id held in chanState.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.garsadex.tv.data.Channel

/**
 * invoke reads items[index] directly, so an index outside the list throws
 * IndexOutOfBoundsException instead of drawing an empty row.
 */
internal class CatchupChannelItem(
    private val items: List<Channel>,
    private val chanState: MutableState<Channel?>,
    private val dayState: MutableState<Int>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val channel = items[index]; run {
            val rowModifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 2.dp)
                .onFocusChanged(
                    remember(channel) {
                        ChannelFocus(
                            ch = channel,
                            chan = chanState,
                            day = dayState,
                        )
                    }
                )
            // The match is by id, not by object, so a new copy of the same channel still
            // highlights; a null chanState highlights no row.
            val selected = chanState.value?.id == channel.id
            Row(
                modifier = rowModifier
                    .tvClickable(isSelected = selected, onClick = remember(channel) {
                        ChannelSelect(
                            ch = channel,
                            chan = chanState,
                            day = dayState
                        )
                    })
                    .padding(8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                AsyncImage(
                    model = channel.icon.ifEmpty { null },
                    contentDescription = null,
                    modifier = Modifier.size(56.dp, 36.dp)
                )
                Spacer(modifier = Modifier.width(10.dp))
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        channel.name,
                        fontSize = 16.sp,
                        color = CV.text,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        "${channel.archiveDays} days",
                        fontSize = 12.sp,
                        color = CV.textDim
                    )
                }
            }
        }
    }
}
