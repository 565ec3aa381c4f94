/*
 * The page of a cast member: the panel's person record (photo, name, born, died, place, bio) over
 * a grid of the person's movies and series. The record lists ids only, so the posters come from
 * the VodCache catalogs; each opens its details through onMovie or onSeries.
 */
package com.garsadex.tv.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.garsadex.tv.data.CastMember
import com.garsadex.tv.data.Movie
import com.garsadex.tv.data.Person
import com.garsadex.tv.data.Series
import com.garsadex.tv.data.VodCache
import com.garsadex.tv.data.Xtream

@Composable
internal fun ActorPage(x: Xtream, c: CastMember, onMovie: (Movie) -> Unit, onSeries: (Series) -> Unit) {
    var person by remember(c.id) { mutableStateOf<Person?>(null) }
    LaunchedEffect(c.id) {
        person = x.person(c.id)
        // The other tab's catalog may not be loaded yet; a failure leaves its part empty.
        runCatching { VodCache.ensureMovies(x); VodCache.ensureSeries(x) }
    }
    val p = person
    val myMovies = VodCache.movies.orEmpty().filter { p != null && it.id in p.movies }
    val mySeries = VodCache.series.orEmpty().filter { p != null && it.id in p.series }
    Column(Modifier.fillMaxSize().padding(24.dp)) {
        Row {
            AsyncImage(
                model = (p?.photo ?: c.photo).ifBlank { null }, contentDescription = null,
                modifier = Modifier.size(96.dp).clip(CircleShape), contentScale = ContentScale.Crop,
            )
            Column(Modifier.padding(start = 20.dp)) {
                Text(c.name, color = CV.text, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
                if (p != null) {
                    // For example "1948-02-02 – 2021-02-11  ·  Boston, USA".
                    val life = listOf(p.born, p.died).filter { it.isNotBlank() }.joinToString(" – ")
                    Text(listOf(life, p.place).filter { it.isNotBlank() }.joinToString("  ·  "), color = CV.textDim, fontSize = 14.sp)
                    if (p.bio.isNotBlank()) Text(p.bio, color = CV.text, fontSize = 15.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        // Headers span the whole row; keys carry the kind, since a movie and a series may share an id.
        LazyVerticalGrid(GridCells.Adaptive(140.dp), Modifier.padding(top = 12.dp)) {
            item(span = { GridItemSpan(maxLineSpan) }) { ActorPageMoviesHeader(myMovies)(this) }
            items(myMovies.size, key = { "m${myMovies[it].id}" }) { ActorPageMovieItem(myMovies, onMovie)(this, it) }
            item(span = { GridItemSpan(maxLineSpan) }) { ActorPageSeriesHeader(mySeries)(this) }
            items(mySeries.size, key = { "s${mySeries[it].id}" }) { ActorPageSeriesItem(mySeries, onSeries)(this, it) }
        }
    }
}
