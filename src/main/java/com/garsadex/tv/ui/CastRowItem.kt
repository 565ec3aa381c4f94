/*
 * Renders one cast-member cell of a lazy list, taking the member at index i from items and calling
 * onActor with it on click. Only the cell at index 0 is bound to the optional first requester, so
 * a caller can move focus onto the start of the row. Each cell stacks a round avatar, the name
 * and, when present, the role, each text cut to one line.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.garsadex.tv.data.CastMember

internal class CastRowItem(
    private val items: List<CastMember>,
    private val onActor: (CastMember) -> Unit,
    private val first: FocusRequester?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val actor = items[i]
        val base = Modifier.width(124.dp).padding(end = 6.dp)
        // With first null, no cell carries a focus requester.
        val m = if (i == 0 && first != null) base.focusRequester(first) else base
        Column(
            modifier = m.tvClickable { onActor(actor) }.padding(6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A 38.dp corner radius is half the 76.dp size, so the clip is a full circle.
            Box(
                Modifier.size(76.dp).clip(RoundedCornerShape(38.dp)).background(CV.surfaceHi),
                contentAlignment = Alignment.Center,
            ) {
                // Takes the first letter of up to two space-separated words, for example "Mary Ann
                // Lee" gives "MA" and "Cher" gives "C"; empty pieces from repeated spaces have no
                // first character and are dropped, and an empty name gives an empty label.
                val initials = actor.name.split(' ').mapNotNull { it.firstOrNull()?.toString()?.uppercase() }.take(2).joinToString("")
                Text(initials, color = CV.textDim, fontSize = 22.sp)
                // Later children of a Box draw over earlier ones, so a loaded photo covers the
                // initials, while a blank photo skips the request and leaves the initials showing.
                if (actor.photo.isNotBlank()) {
                    AsyncImage(
                        model = actor.photo,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            Text(actor.name, color = CV.text, fontSize = 12.sp, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.padding(top = 4.dp))
            // Leaving out a blank role makes such cells one line shorter; Arrangement.Top keeps
            // their content aligned at the top.
            if (actor.role.isNotBlank()) {
                Text(actor.role, color = CV.textDim, fontSize = 11.sp, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
    }
}
