/*
 * Draws one channel row in a lazy list, taking the channel at the given index from items. The row
 * reads caller-owned states: preview marks the channel being previewed, focusTo picks the row that
 * rowFocus attaches to, and hover is handed to the focus handler. Handlers come from
 * channelFocusChanged, playAction and toggleFavoriteAction and are remembered so recomposition
 * reuses them. The wide row takes the space left over, and the star toggle sits at the end.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.garsadex.tv.data.Channel
import com.garsadex.tv.data.Library

// One row of the live channel list: number, logo, name and a favourite star.
internal class ChannelRowItem(
    private val items: List<Channel>,
    private val wide: Boolean,
    private val wideScreen: Boolean,
    private val pv: PreviewPlayer,
    private val shown: List<Channel>,
    private val onPlay: (List<Channel>, Int) -> Unit,
    private val all: List<Channel>,
    private val lib: Int,
    private val rowFocus: FocusRequester,
    private val focusTo: MutableState<Int?>,
    private val hover: MutableState<Channel?>,
    private val preview: MutableState<Channel?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws IndexOutOfBoundsException if i is outside items.
        val c = items[i]
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The handler is keyed on the channel only, so a new row item gets a fresh handler
            // while the same channel keeps its existing one.
            val onFocus = remember(c) { channelFocusChanged(c, hover) }
            // This is true only in wide mode and when the previewed channel's id equals this row's
            // id. The result is passed to tvClickable.
            val isPreview = wide && preview.value?.id == c.id
            // The click action is rebuilt whenever any of the listed inputs changes identity.
            // Otherwise it is reused across recompositions.
            val onClick = remember(wide, c, wideScreen, pv, shown, onPlay, all) {
                playAction(
                    wide,
                    c,
                    preview,
                    wideScreen,
                    pv,
                    shown,
                    onPlay,
                    all,
                )
            }
            // weight(1f) gives this block the width the star does not need. The focus requester is
            // attached only to rows whose id equals focusTo.value.
            Row(
                Modifier
                    .weight(1f)
                    .then(if (c.id == focusTo.value) Modifier.focusRequester(rowFocus) else Modifier)
                    .onFocusChanged(onFocus)
                    .tvClickable(isPreview, onClick = onClick)
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A number of 0 or less shows as blank, but the fixed 48.dp width still keeps the
                // logos and names aligned.
                Text(
                    if (c.num > 0) "${c.num}" else "",
                    Modifier.width(48.dp),
                    color = CV.textDim,
                    fontSize = 14.sp,
                )
                // An empty icon string becomes a null model, so AsyncImage is given nothing to
                // load.
                AsyncImage(c.icon.ifEmpty { null }, null, Modifier.size(64.dp, 40.dp))
                Spacer(Modifier.width(12.dp))
                Text(c.name, color = CV.text, fontSize = 17.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // A negative lib always shows an empty star without consulting Library.
            val fav = lib >= 0 && Library.isFavorite("live", c.id)
            val onToggle = remember(c) { toggleFavoriteAction(c) }
            Text(
                if (fav) "★" else "☆",
                Modifier.padding(start = 4.dp).tvClickable(onClick = onToggle).padding(horizontal = 12.dp, vertical = 6.dp),
                color = if (fav) CV.yellow else CV.textDim,
                fontSize = 22.sp,
            )
        }
    }
}
