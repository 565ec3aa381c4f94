/*
 * Draws one clickable 2:3 poster card for the movie and series grids: the image, a red resume bar
 * along its bottom edge, a yellow star for a favourite, then the title and a dim caption below.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

@Composable
fun Poster(title: String, sub: String, icon: String, progress: Float, favorite: Boolean = false, onClick: () -> Unit) {
    Column(Modifier.padding(4.dp).tvClickable(onClick = onClick).padding(6.dp)) {
        Box(Modifier.fillMaxWidth().aspectRatio(2f / 3f).background(CV.surface)) {
            // A blank icon skips the request and leaves the plain surface.
            AsyncImage(
                model = icon.ifBlank { null }, contentDescription = null,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
            )
            // progress is a fraction of the length, so 0.25 fills a quarter of the width.
            if (progress > 0f) {
                Box(Modifier.align(Alignment.BottomStart).fillMaxWidth(progress.coerceAtMost(1f)).height(3.dp).background(CV.red))
            }
            if (favorite) Text("★", Modifier.align(Alignment.TopEnd).padding(6.dp), color = CV.yellow, fontSize = 18.sp)
        }
        Text(title, color = CV.text, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 4.dp))
        if (sub.isNotEmpty()) Text(sub, color = CV.textDim, fontSize = 12.sp, maxLines = 1)
    }
}
